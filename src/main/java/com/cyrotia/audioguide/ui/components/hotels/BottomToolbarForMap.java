/*
 * Inflates the map bottom toolbar with its five buttons and sets their padding once, in the
 * constructor, from the route count, the screen orientation and the static bottomBarLayoutMode on
 * AGActionBarActivity. A later change of mode or orientation only shows once a new toolbar is
 * built. A Russian interface shrinks the labels, but only in mode 0 portrait.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import app.settings.AppPreferences;

public class BottomToolbarForMap extends LinearLayout {

    public BottomToolbarForMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bottom_toolbar_for_map, this);

        LinearLayout ll1 = (LinearLayout)findViewById(R.id.bottom_toolbar_routes_LL);
        LinearLayout ll2 = (LinearLayout)findViewById(R.id.bottom_toolbar_calc_route_LL);
        LinearLayout ll3 = (LinearLayout)findViewById(R.id.bottom_toolbar_services_LL);
        LinearLayout ll4 = (LinearLayout)findViewById(R.id.bottom_toolbar_favorites_LL);
        LinearLayout ll5 = (LinearLayout)findViewById(R.id.bottom_toolbar_help_LL);

        Resources r = getResources();
        // getDimension returns pixels already scaled for screen density, truncated here to whole
        // pixels.
        int leftRightPaddingDp = (int)r.getDimension(R.dimen.map_btb_left_right_pad);
        int topBottomPaddingDp = (int)r.getDimension(R.dimen.map_btb_top_bottom_pad);

        // If there are no routes, remove the route button
        if(AppData.getInstance().getDestination().getRoutes().isEmpty()) {
            // change padding
            leftRightPaddingDp = (int)r.getDimension(R.dimen.map_btb_left_right_pad_2);
            // Without routes only four buttons remain, and the alternative side padding chosen
            // above feeds every mode below.
            ll1.setVisibility(GONE);
        }

        int orientation = this.getResources().getConfiguration().orientation;
        // Modes 0, 1 and 2 each set padding; any other mode keeps the layout's own padding. Mode 0
        // handles both orientations, modes 1 and 2 only landscape.
        if (AGActionBarActivity.bottomBarLayoutMode == 0) {
            String curr_lang = AppPreferences.instance.getCurrentLanguage();
            if (orientation==Configuration.ORIENTATION_PORTRAIT) {
                // A scale of 1 leaves the portrait side padding as read; the top padding here
                // comes from map_btb_text_left_pad, not the top/bottom value.
                float scl = 1f;
                int textLeftPadding = (int)r.getDimension(R.dimen.map_btb_text_left_pad);
                ll1.setPadding((int)(leftRightPaddingDp*scl), textLeftPadding, (int)(leftRightPaddingDp*scl), topBottomPaddingDp);
                ll2.setPadding((int)(leftRightPaddingDp*scl), textLeftPadding, (int)(leftRightPaddingDp*scl), topBottomPaddingDp);
                ll3.setPadding((int)(leftRightPaddingDp*scl), textLeftPadding, (int)(leftRightPaddingDp*scl), topBottomPaddingDp);
                ll4.setPadding((int)(leftRightPaddingDp*scl), textLeftPadding, (int)(leftRightPaddingDp*scl), topBottomPaddingDp);
                ll5.setPadding((int)(leftRightPaddingDp*scl), textLeftPadding, (int)(leftRightPaddingDp*scl), topBottomPaddingDp);
                // setTextSize(float) takes sp, so Russian labels become 10sp; other languages keep
                // the layout's size.
                if (curr_lang.toLowerCase().equals("ru")) {
                    ((TextView) findViewById(R.id.bottom_toolbar_routes_TV)).setTextSize(10f);
                    ((TextView) findViewById(R.id.bottom_toolbar_calc_route_TV)).setTextSize(10f);
                    ((TextView) findViewById(R.id.bottom_toolbar_services_TV)).setTextSize(10f);
                    ((TextView) findViewById(R.id.bottom_toolbar_favorites_TV)).setTextSize(10f);
                    ((TextView) findViewById(R.id.bottom_toolbar_help_TV)).setTextSize(10f);
                }
            }
            else {
                int textLeftPadding = (int)r.getDimension(R.dimen.map_btb_text_left_pad);
                // Landscape widens side padding 2.6 times and truncates, e.g. 10 px becomes 26 px.
                int leftRightPaddingDp2 = (int)(leftRightPaddingDp*2.6f);
                ll1.setPadding(leftRightPaddingDp2, textLeftPadding, leftRightPaddingDp2, topBottomPaddingDp);
                ll2.setPadding(leftRightPaddingDp2, textLeftPadding, leftRightPaddingDp2, topBottomPaddingDp);
                ll3.setPadding(leftRightPaddingDp2, textLeftPadding, leftRightPaddingDp2, topBottomPaddingDp);
                ll4.setPadding(leftRightPaddingDp2, textLeftPadding, leftRightPaddingDp2, topBottomPaddingDp);
                ll5.setPadding(leftRightPaddingDp2, textLeftPadding, leftRightPaddingDp2, topBottomPaddingDp);
            }
        }
        if (AGActionBarActivity.bottomBarLayoutMode == 1) {
            if (orientation!=Configuration.ORIENTATION_PORTRAIT) {
                // Mode 1 landscape uses the same 2.6 factor, but top and bottom both take the
                // top/bottom dimension.
                int leftRightPaddingDp2 = (int)(leftRightPaddingDp*2.6f);
                ll1.setPadding(leftRightPaddingDp2, topBottomPaddingDp, leftRightPaddingDp2, topBottomPaddingDp);
                ll2.setPadding(leftRightPaddingDp2, topBottomPaddingDp, leftRightPaddingDp2, topBottomPaddingDp);
                ll3.setPadding(leftRightPaddingDp2, topBottomPaddingDp, leftRightPaddingDp2, topBottomPaddingDp);
                ll4.setPadding(leftRightPaddingDp2, topBottomPaddingDp, leftRightPaddingDp2, topBottomPaddingDp);
                ll5.setPadding(leftRightPaddingDp2, topBottomPaddingDp, leftRightPaddingDp2, topBottomPaddingDp);
            }
        }
        if (AGActionBarActivity.bottomBarLayoutMode == 2) {
            if (orientation!=Configuration.ORIENTATION_PORTRAIT) {
                // Mode 2 landscape doubles the side padding, e.g. 10 px becomes 20 px; portrait in
                // modes 1 and 2 keeps the layout padding.
                int leftRightPaddingDp2 = (int)(leftRightPaddingDp*2f);
                ll1.setPadding(leftRightPaddingDp2,topBottomPaddingDp,leftRightPaddingDp2,topBottomPaddingDp);
                ll2.setPadding(leftRightPaddingDp2,topBottomPaddingDp,leftRightPaddingDp2,topBottomPaddingDp);
                ll3.setPadding(leftRightPaddingDp2,topBottomPaddingDp,leftRightPaddingDp2,topBottomPaddingDp);
                ll4.setPadding(leftRightPaddingDp2,topBottomPaddingDp,leftRightPaddingDp2,topBottomPaddingDp);
                ll5.setPadding(leftRightPaddingDp2,topBottomPaddingDp,leftRightPaddingDp2,topBottomPaddingDp);
            }
        }
    }

}
