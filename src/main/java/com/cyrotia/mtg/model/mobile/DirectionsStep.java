/*
 * A plain holder for one step, filled through setters; every field starts null, so a reader must
 * check each one before use. Start and end are single LatLng values and the path is an array of
 * them, while distance and duration each carry a number and a display text.
 */
package com.cyrotia.mtg.model.mobile;

/**
 * One step of a leg: where it starts and ends, the path drawn for it and the spoken instruction.
 */
public class DirectionsStep {

	private LatLng startLocation;
	private LatLng endLocation;
	/**
	 * Stored by reference, so changing the array after setPath changes this step too.
	 */
	private LatLng[] path;
	private HtmlInstructions htmlInstructions;
	private Distance distance;
	private Duration duration;

	public LatLng getStartLocation() {
		return startLocation;
	}

	public void setStartLocation(LatLng startLocation) {
		this.startLocation = startLocation;
	}

	public LatLng getEndLocation() {
		return endLocation;
	}

	public void setEndLocation(LatLng endLocation) {
		this.endLocation = endLocation;
	}

	public LatLng[] getPath() {
		return path;
	}

	public void setPath(LatLng[] path) {
		this.path = path;
	}

	public HtmlInstructions getHtmlInstructions() {
		return htmlInstructions;
	}

	public void setHtmlInstructions(HtmlInstructions htmlInstructions) {
		this.htmlInstructions = htmlInstructions;
	}

	public Distance getDistance() {
		return distance;
	}

	public void setDistance(Distance distance) {
		this.distance = distance;
	}

	public Duration getDuration() {
		return duration;
	}

	public void setDuration(Duration duration) {
		this.duration = duration;
	}
}
