/*
 * Carries the answer of a code or destination confirmation. It holds the destination and hotel the
 * code resolved to, with their names, images, passwords, languages and start page settings. A
 * firstHotel group of fields describes the first hotel of the user's download history, and the
 * stay id, the query, the questions and the download history list come alongside. Most values have
 * getters only; the firstHotel fields, the hotel's destination id and the download history also
 * have setters, so code can overwrite them after the object is filled.
 */
package com.cyrotia.audioguide.data.hotels;

import com.cyrotia.mtg.model.hotel.Question;
import com.cyrotia.mtg.model.misc.DownloadPartnerInfo;
import com.cyrotia.mtg.model.misc.Language;

import java.util.List;

/**
 * Reply of the QR / destination confirmation calls: the destination (city) and the hotel a code
 * resolved to, the first hotel of the user's download history and the partner's questions.
 */
public class QRResponseDataHolder {
    /**
     * Unlike every other field this one is public, so it can be read or written directly as well
     * as through getHotelId, which has no matching setter.
     */
    public String hotelId;
    private String destinationId;
    private String destinationName;
    private String destinationImage;
    private String destinationPassword;
    private String userStayId;
    /**
     * Typed as Language, while firstHotelLanguage below is plain text, so the two cannot be
     * compared without conversion.
     */
    private Language destinationLanguage;
    private Language hotelLanguage;
    /**
     * Colours are kept as text; nothing here parses or checks them.
     */
    private String firstHotelGalleryFontColor;
    private String firstHotelGradientBGColor;
    private String hotelImage;
    private String hotelName;
    private String hotelPassword;
    /**
     * Each firstHotel field has its own setter, so a caller can fill or change the first hotel
     * independently of hotelId and destinationId.
     */
    private String firstHotelDestinationId;
    private String firstHotelId;
    private String firstHotelImage;
    private String firstHotelLanguage;
    private String firstHotelName;
    private String firstHotelStartpageViewType;
    /**
     * The resolved hotel's start page settings have getters only. The first hotel's view type has
     * a setter, but its image size does not.
     */
    private String hotelStartpageImageSize;
    private String hotelStartpageViewType;
    private String firstHotelStartpageImageSize;
    /**
     * Kept apart from destinationId and settable, so nothing keeps the hotel's destination equal
     * to the destination the code named.
     */
    private String hotelDestinationId;
    /**
     * Has a getter only, so it keeps the value it was filled with.
     */
    private String query;
    /**
     * Never initialised, so it is null until filled; the getter returns the list itself rather
     * than a copy.
     */
    private List<Question> questionAnswers;
    /**
     * Also starts null. Callers must check it before looping, and setDownloadPartnerHistory may
     * replace it with null again.
     */
    private List<DownloadPartnerInfo> downloadPartnerHistory;

    public String getHotelId() {
        return hotelId;
    }

    public String getDestinationId() {
        return destinationId;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public String getDestinationImage() {
        return destinationImage;
    }

    public String getDestinationPassword() {
        return destinationPassword;
    }

    public String getUserStayId() {
        return userStayId;
    }

    public Language getDestinationLanguage() {
        return destinationLanguage;
    }

    public Language getHotelLanguage() {
        return hotelLanguage;
    }

    public String getFirstHotelGalleryFontColor() {
        return firstHotelGalleryFontColor;
    }

    public void setFirstHotelGalleryFontColor(String firstHotelGalleryFontColor) {
        this.firstHotelGalleryFontColor = firstHotelGalleryFontColor;
    }

    public String getFirstHotelGradientBGColor() {
        return firstHotelGradientBGColor;
    }

    public void setFirstHotelGradientBGColor(String firstHotelGradientBGColor) {
        this.firstHotelGradientBGColor = firstHotelGradientBGColor;
    }

    public String getHotelImage() {
        return hotelImage;
    }

    public String getHotelName() {
        return hotelName;
    }

    public String getHotelPassword() {
        return hotelPassword;
    }

    public String getFirstHotelDestinationId() {
        return firstHotelDestinationId;
    }

    public void setFirstHotelDestinationId(String firstHotelDestinationId) {
        this.firstHotelDestinationId = firstHotelDestinationId;
    }

    public String getFirstHotelId() {
        return firstHotelId;
    }

    public void setFirstHotelId(String firstHotelId) {
        this.firstHotelId = firstHotelId;
    }

    public String getFirstHotelImage() {
        return firstHotelImage;
    }

    public void setFirstHotelImage(String firstHotelImage) {
        this.firstHotelImage = firstHotelImage;
    }

    public String getFirstHotelLanguage() {
        return firstHotelLanguage;
    }

    public void setFirstHotelLanguage(String firstHotelLanguage) {
        this.firstHotelLanguage = firstHotelLanguage;
    }

    public String getFirstHotelName() {
        return firstHotelName;
    }

    public void setFirstHotelName(String firstHotelName) {
        this.firstHotelName = firstHotelName;
    }

    public String getFirstHotelStartpageViewType() {
        return firstHotelStartpageViewType;
    }

    public void setFirstHotelStartpageViewType(String firstHotelStartpageViewType) {
        this.firstHotelStartpageViewType = firstHotelStartpageViewType;
    }

    public String getHotelStartpageImageSize() {
        return hotelStartpageImageSize;
    }

    public String getHotelStartpageViewType() {
        return hotelStartpageViewType;
    }

    public String getFirstHotelStartpageImageSize() {
        return firstHotelStartpageImageSize;
    }

    public String getHotelDestinationId() {
        return hotelDestinationId;
    }

    public void setHotelDestinationId(String hotelDestinationId) {
        this.hotelDestinationId = hotelDestinationId;
    }

    public String getQuery() {
        return query;
    }

    public List<Question> getQuestionAnswers() {
        return questionAnswers;
    }

    public List<DownloadPartnerInfo> getDownloadPartnerHistory() {
        return downloadPartnerHistory;
    }

    public void setDownloadPartnerHistory(List<DownloadPartnerInfo> downloadPartnerHistory) {
        this.downloadPartnerHistory = downloadPartnerHistory;
    }
}
