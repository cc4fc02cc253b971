package com.cyrotia.mtg.model.hotel;

/**
 * Request body that confirms which destination (and hotel) was loaded, in which language.
 */
public class ConfirmDataForm {

	private int confirmState;
	private String destinationId;
	private String hotelId;
	private String language;

	public void setConfirmState(int confirmState) {
		this.confirmState = confirmState;
	}

	public void setDestinationId(String destinationId) {
		this.destinationId = destinationId;
	}

	public void setHotelId(String hotelId) {
		this.hotelId = hotelId;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
