/*
 * Parses a scanned code into a destination id and a hotel id, and compares parsed codes by value.
 * The string constructor keeps only the text after the last '/' and splits it at the first '-'.
 * isValid then checks both parts against allowed characters.
 */
package com.cyrotia.audioguide.data.hotels;

import java.util.Objects;

/**
 * The ids a partner QR code carries: "destinationId-hotelId" (the hotel part may be missing),
 * optionally at the end of a link. A '-' inside an id is written "dash" in the code.
 */
public class QRData {
    private String destinationId;
    private String hotelId;

    public QRData(String code) {
        // A null code is read as "", which gives an empty destination id and so fails isValid.
        String value = code != null ? code.trim() : "";
        // For "a/b/abc-12" only "abc-12" is kept, giving destination "abc" and hotel "12"; a code
        // ending in '/' leaves "".
        int slash = value.lastIndexOf('/');
        if (slash >= 0) {
            value = value.substring(slash + 1);
        }
        // Only the first '-' splits, so "abc-12-3" gives hotel id "12-3", which isValid rejects.
        int sep = value.indexOf('-');
        if (sep >= 0) {
            destinationId = value.substring(0, sep);
            hotelId = value.substring(sep + 1);
        } else {
            destinationId = value;
            hotelId = "";
        }
    }

    public QRData(String destinationId, String hotelId) {
        this.destinationId = destinationId;
        this.hotelId = hotelId;
    }

    /**
     * The destination id needs at least one letter, digit or underscore, while the hotel id may be
     * empty: "abc-" is valid with hotel "", but "-12" is not.
     */
    public boolean isValid() {
        return destinationId != null && destinationId.matches("[A-Za-z0-9_]+")
                && hotelId != null && hotelId.matches("[A-Za-z0-9_]*");
    }

    public String getDestinationId() {
        return destinationId;
    }

    public void setDestinationId(String destinationId) {
        this.destinationId = destinationId;
    }

    public String getHotelId() {
        return hotelId;
    }

    public void setHotelId(String hotelId) {
        this.hotelId = hotelId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QRData)) {
            return false;
        }
        QRData other = (QRData) o;
        return Objects.equals(destinationId, other.destinationId) && Objects.equals(hotelId, other.hotelId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(destinationId, hotelId);
    }
}
