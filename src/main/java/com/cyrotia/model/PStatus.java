package com.cyrotia.model;

/**
 * A partner with a publication status.
 */
public interface PStatus {

	public static enum STATUS {
		active, inactive
	}

	public boolean isHotel();
}
