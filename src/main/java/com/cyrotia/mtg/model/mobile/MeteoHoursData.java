package com.cyrotia.mtg.model.mobile;

import java.util.List;

/**
 * Hourly forecast; the entries of each list belong to the time at the same index.
 */
public class MeteoHoursData {

	private List<String> time;
	private List<Integer> pictocode;
	private List<Double> temperature;
	private List<Double> precipitation;
	private List<Integer> winddirection;
	private List<Double> windspeed;

	public List<String> getTime() {
		return time;
	}

	public List<Integer> getPictocode() {
		return pictocode;
	}

	public List<Double> getTemperature() {
		return temperature;
	}

	public List<Double> getPrecipitation() {
		return precipitation;
	}

	public List<Integer> getWinddirection() {
		return winddirection;
	}

	public List<Double> getWindspeed() {
		return windspeed;
	}
}
