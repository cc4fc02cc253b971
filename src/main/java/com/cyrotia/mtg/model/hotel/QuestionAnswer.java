/*
 * Holds one answer with an id, a single text, per-Language texts and a valid flag; the text map is
 * created empty on first get.
 */
package com.cyrotia.mtg.model.hotel;

import com.cyrotia.mtg.model.misc.Language;

import java.util.HashMap;
import java.util.Map;

/** Contains a answer.
 *
 */
public class QuestionAnswer{
	
	private String id;
	private String text;
	private Map<Language, String> texts;
	private boolean valid;
	
	public String getId() {
		return id;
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
	
	public boolean isValid() {
		return valid;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	public void setTexts(Map<Language, String> texts) {
		this.texts = texts;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	@Override
	public String toString() {
		// Prints the id and whichever of texts and text are non-null; the valid flag is never
		// shown.
		return "id: " + id + (texts != null ? ", texts: " + texts : "") + (text != null ? ", text: " + text : "");
	}
}
