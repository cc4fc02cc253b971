package com.cyrotia.mtg.model.mobile.contact;

import java.util.List;

/**
 * A field of a Wi-Fi sign-in form: its candidate values and the format parts the value is built
 * from.
 */
public class FrmParam {

	/**
	 * Names of the app's own variables a value may refer to as "vars:NAME".
	 */
	public static enum FNAME {
		user_mobile
	}

	private List<String> values;
	private List<String> format;

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}

	public List<String> getFormat() {
		return format;
	}

	public void setFormat(List<String> format) {
		this.format = format;
	}
}
