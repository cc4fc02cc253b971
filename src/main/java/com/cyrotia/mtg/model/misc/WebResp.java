package com.cyrotia.mtg.model.misc;

import java.util.HashMap;
import java.util.Map;

/**
 * A server response: values by key ("dataBox", "user", "ferr" ...). Field errors come under
 * "ferr" as a map of WebMessage by field name.
 */
public class WebResp extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Number of field errors in "ferr"; 0 when there is none.
	 */
	public int getErrCount() {
		Object ferr = get("ferr");
		return ferr instanceof Map ? ((Map<?, ?>) ferr).size() : 0;
	}
}
