/*
 * Carries a partner offer's five text fields between screens through an Android Parcel. The Parcel
 * constructor and writeToParcel must keep the same field order (title, category, address, discout,
 * image), because a Parcel holds values without names. Reordering one side would shift every later
 * field into the wrong slot. CREATOR is the factory Android uses to rebuild instances and arrays
 * of them.
 */
package com.cyrotia.audioguide.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A coupon / special offer of a partner, passed between screens as a Parcelable.
 */
public class SpecialOffer implements Parcelable {
    private String title;
    private String category;
    private String address;
    private String discout;
    private String image;

    public SpecialOffer() {
    }

    protected SpecialOffer(Parcel in) {
        title = in.readString();
        category = in.readString();
        address = in.readString();
        discout = in.readString();
        image = in.readString();
    }

    public static final Creator<SpecialOffer> CREATOR = new Creator<SpecialOffer>() {
        @Override
        public SpecialOffer createFromParcel(Parcel in) {
            return new SpecialOffer(in);
        }

        @Override
        public SpecialOffer[] newArray(int size) {
            return new SpecialOffer[size];
        }
    };

    /**
     * Zero, because the offer holds only strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(category);
        dest.writeString(address);
        dest.writeString(discout);
        dest.writeString(image);
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public String getAddress() {
        return address;
    }

    public String getDiscout() {
        return discout;
    }

    public String getImage() {
        return image;
    }
}
