/*
 * Carries one card's image resource, title, description and subtitle between screens, through both
 * Parcel and Java serialization. The four-argument constructor makes a full card with kind 0. The
 * description-only constructor nulls the other texts and sets kind to 1.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ScreenItem implements Parcelable, Serializable {

    public int imageRes;
    public String title, description, subtitle;
    public int kind = 0;

    public ScreenItem(int imageRes, String title, String description, String subtitle){
        this.imageRes = imageRes;
        this.title = title;
        this.description = description;
        this.subtitle = subtitle;
    }

    public ScreenItem(String description){
        imageRes = 0;
        title = null;
        this.description = description;
        subtitle = null;
        kind = 1;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them. kind is not in the parcel, so
     * an item rebuilt here has kind 0.
     */
    public ScreenItem(Parcel in) {
        imageRes = in.readInt();
        title = in.readString();
        description = in.readString();
        subtitle = in.readString();
    }

    public static final Creator<ScreenItem> CREATOR = new Creator<ScreenItem>() {
        @Override
        public ScreenItem createFromParcel(Parcel in) {
            return new ScreenItem(in);
        }

        @Override
        public ScreenItem[] newArray(int size) {
            return new ScreenItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(imageRes);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(subtitle);
    }
}
