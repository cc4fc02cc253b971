package wifimodel;

import java.util.List;

/**
 * A Wi-Fi provider: its name and phone, and the scenarios that connect to its networks, tried in
 * order.
 */
public class Provider2 {

	private String id;
	private String name;
	private String phone;
	public List<ScenarioStep> scenarios;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}
}
