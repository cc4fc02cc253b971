/*
 * Banner that says whether distances or routes are measured from a chosen base point or from GPS,
 * and offers a button to switch between them. refresh reads the base point and the current mode
 * from AppData. With no base point the banner is hidden; otherwise the caption, icon and button
 * label follow the mode. A button click flips the mode in AppData, notifies the listener given
 * through setDistancePoiChangeListener and runs refresh again. That listener must therefore be set
 * before the first click.
 */
package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;

import app.poi.PoiItem;
import app.ui.support.DistanceChangeListener;

public class DistancePoiNotificationView
        extends LinearLayout
{
    public LinearLayout      mainLayout;
    public LinearLayout      buttonLayout;
    public TextView          captionView;
    public TextView          buttonText;
    public ImageView         buttonIcon;
    public DistanceChangeListener changeListener;

    public DistancePoiNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.distance_poi_notification_layout, this);

        if (isInEditMode()) {
            return;
        }

        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        captionView = (TextView) findViewById(R.id.captionTextView);
        buttonLayout = (LinearLayout) findViewById(R.id.button_LL);
        buttonIcon = (ImageView) findViewById(R.id.button_IV);
        buttonText = (TextView) findViewById(R.id.button_TV);
    }

    public final void refresh() {
        PoiItem poiItem = AppData.getInstance().getDistancePoi();
        final boolean isPoiCalc = AppData.getInstance().isCalcFromDistancePoi();

        if (poiItem != null) {
            // Inside FastMapActivity the caption speaks of a route, elsewhere of distance; both
            // insert the point's title.
            if (getContext() instanceof FastMapActivity) {
                captionView.setText(getResources().getString(isPoiCalc ? R.string.route_from_base_point : R.string.route_from_gps, poiItem.getTitle()));
            } else {
                captionView.setText(getResources().getString(isPoiCalc ? R.string.distance_from_base_point : R.string.distance_from_gps, poiItem.getTitle()));
            }

            buttonIcon.setImageDrawable(getResources().getDrawable(isPoiCalc ? R.drawable.ic_base_point_gps_toolbar_wrapper
                                                                              : R.drawable.ic_base_point_toolbar_wrapper));
            // The label names the mode a click switches to: from GPS while measuring from the base
            // point, and from the base point otherwise.
            buttonText.setText(isPoiCalc ? R.string.from_gps
                                         : R.string.from_base_point);

            // Each refresh installs a new listener, which captures the mode read during that
            // refresh.
            buttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the captured mode. Because refresh runs afterwards, the next click
                    // sees the new mode.
                    AppData.getInstance().setCalcFromDistancePoi(!isPoiCalc);
                    changeListener.onDistancePoiChanged();
                    refresh();
                }
            });

            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    public void setDistancePoiChangeListener(DistanceChangeListener changeListener) {
        this.changeListener = changeListener;
    }
}
