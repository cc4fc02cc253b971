/*
 * Holds a question with an id, a single text and per-Language texts, a multiselect flag, its
 * possible answers and the ids of the chosen answers. The answer list, selected-id list and text
 * map are created empty on first get, so getters hand back a non-null collection that callers can
 * add to and that stays stored here.
 */
package com.cyrotia.mtg.model.hotel;

import com.cyrotia.mtg.model.misc.Language;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Contains a question.
 *
 */
public class Question {

	private String id;
	private String text;
	private Map<Language, String> texts;
	/**
	 * Only stored; nothing here limits selectedAnswerIds to one entry when it is false.
	 */
	private boolean multiselect;
	private List<QuestionAnswer> answers;
	private List<String> selectedAnswerIds;
	

	public List<QuestionAnswer> getAnswers() {
		if (answers == null) {
			answers = new ArrayList<QuestionAnswer>();
		}
		return answers;
	}
	
	public String getId() {
		return id;
	}

	public List<String> getSelectedAnswerIds() {
		// Ids are plain strings; nothing here checks that they match an id in getAnswers().
		if (selectedAnswerIds == null) {
			selectedAnswerIds = new ArrayList<String>();
		}
		return selectedAnswerIds;
	}

	public String getText() {
		return text;
	}
	
	public Map<Language, String> getTexts() {
		if (texts == null) {
			texts = new HashMap<Language, String>();
		}
		return texts;
	}

	public boolean isMultiselect() {
		return multiselect;
	}

	public void setAnswers(List<QuestionAnswer> answers) {
		this.answers = answers;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public void setMultiselect(boolean multiselect) {
		this.multiselect = multiselect;
	}

	public void setSelectedAnswerIds(List<String> selectedAnswerIds) {
		this.selectedAnswerIds = selectedAnswerIds;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	public void setTexts(Map<Language, String> texts) {
		this.texts = texts;
	}

	@Override
	public String toString() {
		// Skips text, texts, answers and selectedAnswerIds only while they are null, so after any
		// getter call they show as empty.
		return "id: " + id + ", isMultiselect: " + multiselect + 
				(text != null ? ", text: " + text : "") +
				(texts != null ? ", texts: " + texts : "") +
				(answers != null ? ", answers: " + answers : "") +
				(selectedAnswerIds != null ? ", selectedAnswerIds: " + selectedAnswerIds : "");
	}
}
