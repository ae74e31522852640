/*
 * Parallel lists pairing each checked-in POI id with its check-in date string.
 */
package dk.zalvevan.dnature.logbook;

import java.util.List;

public class PoiCheckInInfo {

	public List<Integer> poiIds;
	public List<String> checkInDates;
	
}
