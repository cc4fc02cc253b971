package com.cyrotia.mtg.model.mobile;

/**
 * Time of a directions step: the value in seconds and its display text.
 */
public class Duration {

	private int inSeconds;
	private String text;

	public int getInSeconds() {
		return inSeconds;
	}

	public void setInSeconds(int inSeconds) {
		this.inSeconds = inSeconds;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
