/*
 * Shared key names for intent extras, so that the activities which put and read ids, lists and
 * locations use the same strings on both sides.
 */
package dk.oblarel.sydfyn;

public final class IntentArgs {
    public static final String POIID = "PoiId";
    public static final String TREASUREID = "TreasureId";
    public static final String STORYID = "STORYID";
    public static final String MEDALINFO = "MedalInfo";

    public static final String ROUTEID = "RouteId";
    public static final String ROUTESTARTPOINTID = "RouteStartPointId";

    public static final String ROUTECATEGORYIDS = "RouteCategoryIds";

    public static final String CURRENTLOCATION = "CurrentLocation";
    public static final String LAYERLIST = "LayerList";
    public static final String POILIST = "PoiList";
}
