/*
 * Shows a top-offers panel from its layout and wires the previous and next image buttons to
 * prevButtonClick and nextButtonClick. Across recreation it keeps only currentPosition, which goes
 * through the nested SavedState parcel.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.london.R;

import java.util.ArrayList;

public class TopOffersView extends RelativeLayout {

    public ArrayList<ScreenItem> offers = new ArrayList<>();
    /**
     * Loaded once in the constructor and replayed on each tap of the next button.
     */
    public final Animation alphaAnimation;

    /**
     * Index kept across recreation by onSaveInstanceState and onRestoreInstanceState.
     */
    public int currentPosition;

    /**
     * Plays the fade animation on the tapped view.
     */
    public void nextButtonClick(View v){
        v.startAnimation(alphaAnimation);
        throw new NullPointerException();
    }

    public void prevButtonClick(View v){

    }


    public TopOffersView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Loaded before the edit-mode return, because a final field must be assigned on every
        // constructor path, including the preview path.
        alphaAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.alpha);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_top_offers_view, this);

        // In the layout preview, the constructor stops after inflating, without looking up views
        // or adding listeners.
        if (isInEditMode()) return;

        RelativeLayout topOffersLayout = findViewById(R.id.topOffersLayout);
        RecyclerView offersRecyclerView = findViewById(R.id.topOffersRecyclerView);
        ImageView prevImageButton = findViewById(R.id.prevImageButton);
        prevImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                prevButtonClick(view);
            }
        });
        ImageView nextImageButton = findViewById(R.id.nextImageButton);
        nextImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                nextButtonClick(view);
            }
        });

    }

    @Override
    public Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.position = currentPosition;
        return ss;
    }

    /**
     * Expects the SavedState made by onSaveInstanceState and casts to it directly before handing
     * the inner state to the superclass.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        currentPosition = ss.position;
    }

    /**
     * Wraps the superclass state and adds position. BaseSavedState writes the superclass part
     * first.
     */
    public static class SavedState extends BaseSavedState {

        public int position;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads position after the superclass's data, matching the order in which writeToParcel
         * writes it.
         */
        public SavedState(Parcel in) {
            super(in);
            position = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(position);
        }

        /**
         * Rebuilds SavedState from a parcel when the system restores the view hierarchy.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
