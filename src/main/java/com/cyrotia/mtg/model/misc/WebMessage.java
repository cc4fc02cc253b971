package com.cyrotia.mtg.model.misc;

/**
 * A message of a server response: under "ferr" the error of one field, under "messages" a note to
 * the user.
 */
public class WebMessage {

	private String code;
	private String message;

	@Override
	public String toString() {
		return code + ": " + message;
	}
}
