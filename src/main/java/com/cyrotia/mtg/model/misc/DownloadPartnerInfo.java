/*
 * Records one downloaded hotel as a mutable bean: its id, name, image, start-page view type and
 * image size, language, the destination it belongs to with that destination's id, name, language
 * and image, a load timestamp, and whether calls and push are allowed. Three constructors fill
 * none, two or eleven of the fields, and setters cover every field afterwards.
 */
package com.cyrotia.mtg.model.misc;

public class DownloadPartnerInfo {

	private String 		hotelId;
	private String 		hotelName;
	private String 		hotelImage;
	private String 		hotelStartpageViewType;
	private String 		hotelStartpageImageSize;
	private Language	hotelLanguage;
	private String 		hotelDestinationId;
	private String 		hotelDestinationName;
	private Language 	hotelDestinationLanguage;
	private String 		hotelDestinationImage;
	private long 		hotelLoadDate;
	private boolean  	callAllowed;
	private boolean  	pushAllowed;

	/**
	 * Leaves every field null, zero or false; setters fill it in afterwards.
	 */
	public DownloadPartnerInfo() {
	}
	
	/**
	 * Sets only id and name; every other field stays null, 0 or false.
	 */
	public DownloadPartnerInfo(String hotelId, String hotelName) {
		this.hotelId = hotelId;
		this.hotelName = hotelName;
	}

	/**
	 * Argument order differs from field order: the start-page view type and image size come right
	 * after the hotel image, and the destination image comes before the destination language. For
	 * example new DownloadPartnerInfo(id, name, img, view, size, lang, destId, destName, destImg,
	 * destLang, t) sets hotelDestinationImage to destImg and hotelDestinationLanguage to destLang.
	 * callAllowed and pushAllowed are not parameters, so they start false.
	 */
	public DownloadPartnerInfo(String hotelId, String hotelName, String hotelImage, String hotelStartpageViewType, String hotelStartpageImageSize,
			Language hotelLanguage, String hotelDestinationId,
			String hotelDestinationName, String hotelDestinationImage,
			Language hotelDestinationLanguage, long hotelLoadDate) {
		this.hotelId = hotelId;
		this.hotelName = hotelName;
		this.hotelImage = hotelImage;
		this.hotelLanguage = hotelLanguage;
		this.hotelDestinationId = hotelDestinationId;
		this.hotelDestinationName = hotelDestinationName;
		this.hotelDestinationLanguage = hotelDestinationLanguage;
		this.hotelDestinationImage = hotelDestinationImage;
		this.hotelLoadDate = hotelLoadDate;
		this.hotelStartpageViewType = hotelStartpageViewType;
		this.hotelStartpageImageSize = hotelStartpageImageSize;
	}

	public String getHotelDestinationId() {
		return hotelDestinationId;
	}

	public String getHotelDestinationImage() {
		return hotelDestinationImage;
	}

	public Language getHotelDestinationLanguage() {
		return hotelDestinationLanguage;
	}

	public String getHotelDestinationName() {
		return hotelDestinationName;
	}

	public String getHotelId() {
		return hotelId;
	}

	public String getHotelImage() {
		return hotelImage;
	}

	public Language getHotelLanguage() {
		return hotelLanguage;
	}

	/**
	 * Returned as stored; this class sets no unit or clock for the value.
	 */
	public long getHotelLoadDate() {
		return hotelLoadDate;
	}

	public String getHotelName() {
		return hotelName;
	}

	public String getHotelStartpageImageSize() {
		return hotelStartpageImageSize;
	}

	public String getHotelStartpageViewType() {
		return hotelStartpageViewType;
	}

	public boolean isCallAllowed() {
		return callAllowed;
	}

	public boolean isPushAllowed() {
		return pushAllowed;
	}

	public void setCallAllowed(boolean callAllowed) {
		this.callAllowed = callAllowed;
	}

	public void setHotelDestinationId(String hotelDestinationId) {
		this.hotelDestinationId = hotelDestinationId;
	}

	public void setHotelDestinationImage(String hotelDestinationImage) {
		this.hotelDestinationImage = hotelDestinationImage;
	}

	public void setHotelDestinationLanguage(Language hotelDestinationLanguage) {
		this.hotelDestinationLanguage = hotelDestinationLanguage;
	}

	public void setHotelDestinationName(String hotelDestinationName) {
		this.hotelDestinationName = hotelDestinationName;
	}

	public void setHotelId(String hotelId) {
		this.hotelId = hotelId;
	}

	public void setHotelImage(String hotelImage) {
		this.hotelImage = hotelImage;
	}

	public void setHotelLanguage(Language hotelLanguage) {
		this.hotelLanguage = hotelLanguage;
	}

	public void setHotelLoadDate(long hotelLoadDate) {
		this.hotelLoadDate = hotelLoadDate;
	}

	public void setHotelName(String hotelName) {
		this.hotelName = hotelName;
	}

	public void setHotelStartpageImageSize(String hotelStartpageImageSize) {
		this.hotelStartpageImageSize = hotelStartpageImageSize;
	}

	public void setHotelStartpageViewType(String hotelStartpageViewType) {
		this.hotelStartpageViewType = hotelStartpageViewType;
	}

	public void setPushAllowed(boolean pushAllowed) {
		this.pushAllowed = pushAllowed;
	}

	@Override
	public String toString() {
		// Leaves out the start-page image size, the destination image, callAllowed and
		// pushAllowed.
		return "hotelId: " + hotelId + ", hotelName: " + hotelName + ", hotelImage: " + hotelImage + ", hotelStartpageViewType: " + hotelStartpageViewType +
				", hotelLanguage: " + hotelLanguage + ", hotelDestinationId: " + hotelDestinationId + ", hotelDestinationName: " + hotelDestinationName +
				", hotelDestinationLanguage: " + hotelDestinationLanguage + ", hotelLoadDate: " + hotelLoadDate;
	}
}
