/*
 * Shows a hotel's four contact rows, each an icon and a label sized as a share of the screen
 * width, under an embedded services list fragment. onCreate first adds or reattaches that fragment
 * and sets the toolbar. It then looks up the rows and applies one of two size sets by orientation,
 * with the text size also picked from bottomBarLayoutMode. onCallClick opens the phone dialer for
 * the office or mobile row. The save, destroy and back overrides only call the superclass.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;

import java.io.File;

import app.state.AppState;

public class HotelInfoContactsActivity extends AGActionBarActivity {

    /**
     * Found in onCreate right after setContentView. The sizing code writes to their padding and
     * layout params, so the layout must contain every one of these ids.
     */
    public LinearLayout mainLayout;
    public LinearLayout whatsappLayout;
    public LinearLayout viberLayout;
    public LinearLayout officePhoneLayout;
    public LinearLayout mobilePhoneLayout;
    public ImageView whatsappIcon;
    public ImageView viberIcon;
    public ImageView officePhoneIcon;
    public ImageView mobilePhoneIcon;
    public TextView whatsappLabel;
    public TextView viberLabel;
    public TextView officePhoneLabel;
    public TextView mobilePhoneLabel;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add service call menu.
        setContentView(R.layout.activity_hotel_contacts);
        // The services fragment is added only on first creation. It is added when app storage
        // holds a non-empty servicesCache.json or the connection is usable. With neither,
        // isCallEnabled is set to false and no fragment is added.
        if (savedInstanceState == null) {
            File cacheFile = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");
            if ((cacheFile.exists() && cacheFile.length() != 0) || AppState.isConnectionUsable()) {
                serviceListFragment = new ServicesListFragment();
                serviceListFragment.activity = this;
                // The fragment is retained across configuration changes, so after rotation the
                // same instance is looked up below instead of being created again.
                serviceListFragment.setRetainInstance(true);
                serviceListFragment.cacheFile = cacheFile;
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.serviceListContainer, serviceListFragment, "777");
                ft.commit();
            } else {
                isCallEnabled = false;
            }
        } else {
            // On recreation the retained fragment is found by its tag and pointed at this new
            // activity instance. If none was added on first creation, the lookup gives null and
            // the exception from the assignment is caught and ignored.
            try {
                serviceListFragment = (ServicesListFragment) getSupportFragmentManager().findFragmentByTag("777");
                serviceListFragment.activity = this;
            } catch (Exception ignore) {
            }
        }
        // End of service call menu.

        String title = getResources().getString(R.string.details_view_title);
        setupToolbar(title);

        mainLayout = (LinearLayout) findViewById(R.id.mainLL);
        whatsappLayout = (LinearLayout) findViewById(R.id.whatsappLL);
        viberLayout = (LinearLayout) findViewById(R.id.viberLL);
        officePhoneLayout = (LinearLayout) findViewById(R.id.officephoneLL);
        mobilePhoneLayout = (LinearLayout) findViewById(R.id.mobilephoneLL);

        whatsappIcon = (ImageView) findViewById(R.id.whatsappImg);
        viberIcon = (ImageView) findViewById(R.id.viberImg);
        officePhoneIcon = (ImageView) findViewById(R.id.officephoneImg);
        mobilePhoneIcon = (ImageView) findViewById(R.id.mobilephoneImg);

        whatsappLabel = (TextView) findViewById(R.id.whatsappTxt);
        viberLabel = (TextView) findViewById(R.id.viberTxt);
        officePhoneLabel = (TextView) findViewById(R.id.officephoneTxt);
        mobilePhoneLabel = (TextView) findViewById(R.id.mobilephoneTxt);

        // Every size below is a share of the screen width. On a 1080 px wide screen this is 10.8,
        // so in portrait a padding of 10 becomes 108 px and an icon of 20 becomes 216 px. A label
        // of 60 becomes 648 px, and a label indent of 13 becomes 140 px once the int cast drops
        // the fraction.
        float pixelsPerOnePercent = displayMetrics.widthPixels / 100.0f;
        int orientation = getResources().getConfiguration().orientation;
        // The size 16 applies in portrait when bottomBarLayoutMode is neither 1 nor 2; landscape
        // sets its own fallback of 14.
        float textSize = 16;
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            mainLayout.setPadding((int) (10 * pixelsPerOnePercent), (int) (10 * pixelsPerOnePercent), (int) (10 * pixelsPerOnePercent), (int) (10 * pixelsPerOnePercent));
            whatsappLayout.setPadding(0, 0, 0, (int) (10 * pixelsPerOnePercent));
            viberLayout.setPadding(0, 0, 0, (int) (10 * pixelsPerOnePercent));
            officePhoneLayout.setPadding(0, 0, 0, (int) (10 * pixelsPerOnePercent));
            mobilePhoneLayout.setPadding(0, 0, 0, (int) (10 * pixelsPerOnePercent));

            whatsappIcon.getLayoutParams().height = (int) (20 * pixelsPerOnePercent);
            whatsappIcon.getLayoutParams().width = (int) (20 * pixelsPerOnePercent);
            viberIcon.getLayoutParams().height = (int) (20 * pixelsPerOnePercent);
            viberIcon.getLayoutParams().width = (int) (20 * pixelsPerOnePercent);
            officePhoneIcon.getLayoutParams().height = (int) (20 * pixelsPerOnePercent);
            officePhoneIcon.getLayoutParams().width = (int) (20 * pixelsPerOnePercent);
            mobilePhoneIcon.getLayoutParams().height = (int) (20 * pixelsPerOnePercent);
            mobilePhoneIcon.getLayoutParams().width = (int) (20 * pixelsPerOnePercent);

            whatsappLabel.getLayoutParams().width = (int) (60 * pixelsPerOnePercent);
            viberLabel.getLayoutParams().width = (int) (60 * pixelsPerOnePercent);
            officePhoneLabel.getLayoutParams().width = (int) (60 * pixelsPerOnePercent);
            mobilePhoneLabel.getLayoutParams().width = (int) (60 * pixelsPerOnePercent);

            whatsappLabel.setPadding((int) (13 * pixelsPerOnePercent), 0, 0, 0);
            viberLabel.setPadding((int) (13 * pixelsPerOnePercent), 0, 0, 0);
            officePhoneLabel.setPadding((int) (13 * pixelsPerOnePercent), 0, 0, 0);
            mobilePhoneLabel.setPadding((int) (13 * pixelsPerOnePercent), 0, 0, 0);

            // Portrait text sizes: mode 2 gives 28 and mode 1 gives 24.
            if (bottomBarLayoutMode == 2) {
                textSize = 28;
            } else if (bottomBarLayoutMode == 1) {
                textSize = 24;
            }
        } else {
            // Landscape uses smaller shares of the wider screen, with icons at 10 percent of the
            // width. The portrait row bottom padding and label widths are not applied here, so
            // those keep the values from the layout.
            mainLayout.setPadding((int) (5 * pixelsPerOnePercent), (int) (10 * pixelsPerOnePercent), (int) (5 * pixelsPerOnePercent), (int) (5 * pixelsPerOnePercent));

            whatsappIcon.getLayoutParams().height = (int) (10 * pixelsPerOnePercent);
            whatsappIcon.getLayoutParams().width = (int) (10 * pixelsPerOnePercent);
            viberIcon.getLayoutParams().height = (int) (10 * pixelsPerOnePercent);
            viberIcon.getLayoutParams().width = (int) (10 * pixelsPerOnePercent);
            officePhoneIcon.getLayoutParams().height = (int) (10 * pixelsPerOnePercent);
            officePhoneIcon.getLayoutParams().width = (int) (10 * pixelsPerOnePercent);
            mobilePhoneIcon.getLayoutParams().height = (int) (10 * pixelsPerOnePercent);
            mobilePhoneIcon.getLayoutParams().width = (int) (10 * pixelsPerOnePercent);

            whatsappLabel.setPadding((int) (2 * pixelsPerOnePercent), (int) (2 * pixelsPerOnePercent), (int) (1 * pixelsPerOnePercent), 0);
            viberLabel.setPadding((int) (1 * pixelsPerOnePercent), (int) (2 * pixelsPerOnePercent), (int) (1 * pixelsPerOnePercent), 0);
            officePhoneLabel.setPadding((int) (2 * pixelsPerOnePercent), (int) (2 * pixelsPerOnePercent), (int) (1 * pixelsPerOnePercent), 0);
            mobilePhoneLabel.setPadding((int) (2 * pixelsPerOnePercent), (int) (2 * pixelsPerOnePercent), (int) (2 * pixelsPerOnePercent), 0);

            // Landscape text sizes: mode 2 gives 26, mode 1 gives 22 and any other mode gives 14.
            if (bottomBarLayoutMode == 2) {
                textSize = 26;
            } else if (bottomBarLayoutMode == 1) {
                textSize = 22;
            } else {
                textSize = 14;
            }
        }
        // setTextSize with a plain float takes scaled pixels, so these values also follow the
        // user's font size setting.
        whatsappLabel.setTextSize(textSize);
        viberLabel.setTextSize(textSize);
        officePhoneLabel.setTextSize(textSize);
        mobilePhoneLabel.setTextSize(textSize);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Picks the row by substrings of view.toString(), so a dial starts only when that string
     * contains "office" or "mobile".
     */
    public void onCallClick(View view) {
        String tag = view.toString();
        if (tag.contains("whatsapp")) {

        } else if (tag.contains("viber")) {

        }
        if (tag.contains("office")) {
            // ACTION_DIAL only opens the dialer with the number filled in, and the user still
            // places the call.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+70000000000", null)));
        }
        if (tag.contains("mobile")) {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "80000000000", null)));
        }
    }
}
