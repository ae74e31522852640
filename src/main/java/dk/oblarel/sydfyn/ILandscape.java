package dk.oblarel.sydfyn;

/**
 * Enforces landscape implementation to have some methods that can be activated.
 *
 */
public interface ILandscape {
	/**
	 * Loads the default selected layers onto the map.
	 */
	public void loadDefaultSelectedLayers();
	public void drawRoute(int routePoiId);

	/**
	 * Updates the map on the landscape.
	 */
	void updateMap();
}
