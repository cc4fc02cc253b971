package com.cyrotia.mtg.model.mobile;

/**
 * The way from one waypoint to the next, as a sequence of steps.
 */
public class DirectionsLeg {

	private DirectionsStep[] steps;

	public DirectionsStep[] getSteps() {
		return steps;
	}

	public void setSteps(DirectionsStep[] steps) {
		this.steps = steps;
	}
}
