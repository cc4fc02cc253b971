package com.cyrotia.mtg.model.mobile;

/**
 * Length of a directions step: the value in meters and its display text.
 */
public class Distance {

	private int inMeters;
	private String text;

	public int getInMeters() {
		return inMeters;
	}

	public void setInMeters(int inMeters) {
		this.inMeters = inMeters;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
