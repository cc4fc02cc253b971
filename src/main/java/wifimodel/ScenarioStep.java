package wifimodel;

import java.util.List;

import scenario.StepParams;

/**
 * A provider's connection scenario: a name and the steps that are sent in order to get through its
 * portal. Read from JSON with Gson.
 */
public class ScenarioStep {

	public String name;
	private List<StepParams> steps;

	public List<StepParams> getSteps() {
		return steps;
	}
}
