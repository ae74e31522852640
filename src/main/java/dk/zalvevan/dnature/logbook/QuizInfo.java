/*
 * Parallel lists: POI ids and, at matching indices, the values in currectAnswers.
 */
package dk.zalvevan.dnature.logbook;

import java.util.List;

public class QuizInfo {

	public List<Integer> poiIds;
	public List<Integer> currectAnswers;
	
}
