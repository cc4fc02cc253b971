/*
 * Daily series where index i of every list belongs to the same day; the getters hand out the
 * stored lists themselves, null if never filled. getTimeAsDate turns the day strings into Date
 * values.
 */
package com.cyrotia.mtg.model.mobile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Daily forecast; the entries of each list belong to the day ("yyyy-MM-dd") at the same index.
 */
public class MeteoDaysData {

	private List<String> time;
	private List<Integer> pictocode;
	private List<Double> temperature_max;
	private List<Double> temperature_min;
	private List<Double> precipitation;
	private List<Integer> precipitation_probability;
	private List<String> sunHours;
	private List<Integer> relativehumidity_mean;
	private List<Integer> sealevelpressure_mean;
	private List<Integer> winddirection;
	private List<Double> windspeed_mean;

	public List<String> getTime() {
		return time;
	}

	/**
	 * The days of getTime as local midnights. A day that can't be read is left out.
	 */
	public List<Date> getTimeAsDate() {
		List<Date> dates = new ArrayList<Date>();
		// A missing list gives an empty result rather than null.
		if (time == null) {
			return dates;
		}
		// A new formatter on each call, since SimpleDateFormat keeps state while parsing and is
		// not thread safe. It uses the default time zone and is lenient, so a day past the end of
		// its month rolls into the next month instead of failing.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		for (String day : time) {
			try {
				dates.add(sdf.parse(day));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return dates;
	}

	public List<Integer> getPictocode() {
		return pictocode;
	}

	public List<Double> getTemperature_max() {
		return temperature_max;
	}

	public List<Double> getTemperature_min() {
		return temperature_min;
	}

	public List<Double> getPrecipitation() {
		return precipitation;
	}

	public List<Integer> getPrecipitation_probability() {
		return precipitation_probability;
	}

	public List<String> getSunHours() {
		return sunHours;
	}

	public List<Integer> getRelativehumidity_mean() {
		return relativehumidity_mean;
	}

	public List<Integer> getSealevelpressure_mean() {
		return sealevelpressure_mean;
	}

	public List<Integer> getWinddirection() {
		return winddirection;
	}

	public List<Double> getWindspeed_mean() {
		return windspeed_mean;
	}
}
