/*
 * Carries the data read for a hotel and its destination: ids, names, languages, images, start-page
 * settings and passwords, plus a separate set of first-hotel fields, a stay id, push flags, a
 * download history and question answers. Fields given to the constructor are final, so changing
 * them needs a new object; everything else is set later through setters. The two lists follow
 * different rules: getQuestionAnswers creates an empty list on first use, while
 * getDownloadPartnerHistory returns null until setDownloadPartnerHistory is called.
 */
package com.cyrotia.mtg.model.misc;

import com.cyrotia.mtg.model.hotel.Question;

import java.util.ArrayList;
import java.util.List;

public class QRCodeData { // Visi no QR koda nolasītie dati
	
	/**
	 * Every final field here is set once by the constructor and fixed for the object's life.
	 */
	private final String hotelId;
	private String firstHotelId;
	private String firstHotelName;
	/**
	 * Kept as a String, unlike hotelLanguage and destinationLanguage, which are Language values.
	 */
	private String firstHotelLanguage;
	private String firstHotelImage;
	private String firstHotelStartpageViewType;
	private String firstHotelStartpageImageSize;
	/**
	 * The first-hotel colors and password start with preset values rather than null, so their
	 * getters return those until the matching setter runs.
	 */
	private String firstHotelGradientBGColor = "#808080";
	private String firstHotelGalleryFontColor = "#FFFFFF";
	private String firstHotelPassword = "012"; // Pec noklusejuma
	private String firstHotelDestinationId;
	private final String hotelName;
	private final Language hotelLanguage;
	private final String hotelImage;
	private final String hotelStartpageViewType;
	private final String hotelStartpageImageSize;
	private final String hotelPassword;
	private final String destinationId;
	private final String destinationName;
	/**
	 * Not final and not a constructor argument, unlike destinationId; it stays null until
	 * setHotelDestinationId and is a value separate from getDestinationId().
	 */
	private String hotelDestinationId;
	private final Language 	destinationLanguage;
	private final String 	destinationImage;
	private final String 	destinationPassword;
	/**
	 * pushAllowed and firstHotelPushAllowed are independent flags; both start false until set.
	 */
	private boolean pushAllowed;
	
	@Deprecated
	private String couchPassword;
	/**
	 * Stays 0 until setUserStayId is called.
	 */
	private int  					userStayId;
	private boolean 				mainMpa;
	private boolean 				firstHotelPushAllowed;
	private List<DownloadPartnerInfo> 	downloadPartnerHistory;
	private List<Question> 			questionAnswers;
	
	/**
	 * Arguments arrive in a different order from the fields: the hotel password is third, the
	 * hotel language comes before its image, and the destination password comes before the
	 * destination language. The first-hotel fields, hotelDestinationId, the flags, userStayId and
	 * both lists are not parameters and keep their defaults until their setters run.
	 */
	public QRCodeData(String hotelId, String hotelName, String hotelPassword,
			Language hotelLanguage, String hotelImage, String hotelStartpageViewType, String hotelStartpageImageSize,
			String destinationId, String destinationName, String destinationPassword, Language destinationLanguage, String destinationImage, String couchPassword) {
		this.hotelId = hotelId;
		this.hotelName = hotelName;
		this.destinationId = destinationId;
		this.destinationName = destinationName;
		this.hotelLanguage = hotelLanguage;
		this.destinationLanguage = destinationLanguage;
		this.destinationPassword = destinationPassword;
		this.hotelPassword = hotelPassword;
		this.hotelImage = hotelImage;
		this.hotelStartpageViewType = hotelStartpageViewType;
		this.hotelStartpageImageSize = hotelStartpageImageSize;
		this.destinationImage = destinationImage;
		this.couchPassword = couchPassword;
	}

	@Deprecated
	public String getCouchPassword() {
		return couchPassword;
	}
	
	public String getDestinationId() {
		return destinationId;
	}

	public String getDestinationImage() {
		return destinationImage;
	}

	public Language getDestinationLanguage() {
		return destinationLanguage;
	}

	public String getDestinationName() {
		return destinationName;
	}

	public String getDestinationPassword() {
		return destinationPassword;
	}
	
	/**
	 * Does no lazy creation, unlike getQuestionAnswers: returns null until a list is set, so
	 * callers must check before iterating.
	 */
	public List<DownloadPartnerInfo> getDownloadPartnerHistory() {
		return downloadPartnerHistory;
	}

	public String getFirstHotelDestinationId() {
		return firstHotelDestinationId;
	}

	public String getFirstHotelGalleryFontColor() {
		return firstHotelGalleryFontColor;
	}
	
	public String getFirstHotelGradientBGColor() {
		return firstHotelGradientBGColor;
	}

	public String getFirstHotelId() {
		return firstHotelId;
	}

	public String getFirstHotelImage() {
		return firstHotelImage;
	}

	public String getFirstHotelLanguage() {
		return firstHotelLanguage;
	}

	public String getFirstHotelName() {
		return firstHotelName;
	}

	public String getFirstHotelPassword() {
		return firstHotelPassword;
	}

	public String getFirstHotelStartpageImageSize() {
		return firstHotelStartpageImageSize;
	}

	public String getFirstHotelStartpageViewType() {
		return firstHotelStartpageViewType;
	}

	public String getHotelDestinationId() {
		return hotelDestinationId;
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

	public String getHotelName() {
		return hotelName;
	}

	public String getHotelPassword() {
		return hotelPassword;
	}

	public String getHotelStartpageImageSize() {
		return hotelStartpageImageSize;
	}

	public String getHotelStartpageViewType() {
		return hotelStartpageViewType;
	}

	/**
	 * Named get rather than is, unlike isFirstHotelPushAllowed and isMainMpa, so bean tools that
	 * look for an is-getter on a boolean may not find it.
	 */
	public boolean getPushAllowed() {
		return pushAllowed;
	}
	
	public List<Question> getQuestionAnswers() {
		// Creates and keeps an empty list on first call, so every later caller sees and adds to
		// that same list.
		if (questionAnswers == null) {
			questionAnswers = new ArrayList<Question>();
		}
		return questionAnswers;
	}

	public int getUserStayId() {
		return userStayId;
	}

	public boolean isFirstHotelPushAllowed() {
		return firstHotelPushAllowed;
	}

	public boolean isMainMpa() {
		return mainMpa;
	}

	@Deprecated
	public void setCouchPassword(String couchPassword) {
		this.couchPassword = couchPassword;
	}

	public void setDownloadPartnerHistory(
			List<DownloadPartnerInfo> downloadPartnerHistory) {
		this.downloadPartnerHistory = downloadPartnerHistory;
	}
	
	public void setFirstHotelDestinationId(String firstHotelDestinationId) {
		this.firstHotelDestinationId = firstHotelDestinationId;
	}

	public void setFirstHotelGalleryFontColor(String firstHotelGalleryFontColor) {
		this.firstHotelGalleryFontColor = firstHotelGalleryFontColor;
	}

	public void setFirstHotelGradientBGColor(String firstHotelGradientBGColor) {
		this.firstHotelGradientBGColor = firstHotelGradientBGColor;
	}

	public void setFirstHotelId(String firstHotelId) {
		this.firstHotelId = firstHotelId;
	}

	public void setFirstHotelImage(String firstHotelImage) {
		this.firstHotelImage = firstHotelImage;
	}

	public void setFirstHotelLanguage(String firstHotelLanguage) {
		this.firstHotelLanguage = firstHotelLanguage;
	}

	public void setFirstHotelName(String firstHotelName) {
		this.firstHotelName = firstHotelName;
	}

	public void setFirstHotelPassword(String firstHotelPassword) {
		this.firstHotelPassword = firstHotelPassword;
	}

	public void setFirstHotelPushAllowed(boolean firstHotelPushAllowed) {
		this.firstHotelPushAllowed = firstHotelPushAllowed;
	}

	public void setFirstHotelStartpageImageSize(String firstHotelStartpageImageSize) {
		this.firstHotelStartpageImageSize = firstHotelStartpageImageSize;
	}

	public void setFirstHotelStartpageViewType(String firstHotelStartpageViewType) {
		this.firstHotelStartpageViewType = firstHotelStartpageViewType;
	}

	public void setHotelDestinationId(String hotelDestinationId) {
		this.hotelDestinationId = hotelDestinationId;
	}

	public void setMainMpa(boolean mainMpa) {
		this.mainMpa = mainMpa;
	}

	public void setPushAllowed(boolean pushAllowed) {
		this.pushAllowed = pushAllowed;
	}

	public void setQuestionAnswers(List<Question> questionAnswers) {
		this.questionAnswers = questionAnswers;
	}

	public void setUserStayId(int id) {
		userStayId = id;
	}

	@Override
	public String toString() {
		// Prints most constructor arguments plus userStayId; hotelPassword, destinationPassword,
		// the start-page image size, hotelDestinationId, the first-hotel fields, the flags and
		// both lists are left out.
		return "hotelId = " + hotelId + ", hotelName = " + hotelName + ", hotelImage = " + hotelImage + ", hotelStartpageViewType = " + hotelStartpageViewType +
			", destinationId = " + destinationId + ", destinationName = " + destinationName +
			", hotelLanguage = " + hotelLanguage + ", destinationLanguage = " + destinationLanguage +
			", destinationImage = " + destinationImage + ", couchPassword = " + couchPassword + ", userStayId = " + userStayId;
	}
}
