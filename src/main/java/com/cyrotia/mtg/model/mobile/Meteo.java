package com.cyrotia.mtg.model.mobile;

/**
 * Weather forecast of a destination: hourly and daily series.
 */
public class Meteo {

	private MeteoHoursData data_1h;
	private MeteoDaysData data_day;

	public MeteoHoursData getData_1h() {
		return data_1h;
	}

	public MeteoDaysData getData_day() {
		return data_day;
	}
}
