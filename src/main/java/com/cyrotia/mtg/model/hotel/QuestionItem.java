package com.cyrotia.mtg.model.hotel;

/**
 * A question of a questionnaire node; its type tells how it is answered.
 */
public class QuestionItem {

	private String id;
	private String title;
	private String type;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}
}
