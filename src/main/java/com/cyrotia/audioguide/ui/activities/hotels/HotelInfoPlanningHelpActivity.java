/*
 * Shows the planning help screen with a "don't show again" checkbox, or jumps straight to the
 * planning notes activity once the "doNotShow" preference exists. goToPlanning stores the
 * preference when the box is checked and opens HotelInfoPlanningActivity by name. onCreate also
 * calls it with a null view and finishes when the preference is already set. Padding scales with
 * screen width, and text sizes grow when bottomBarLayoutMode is positive.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.settings.AppPreferences;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

public class HotelInfoPlanningHelpActivity extends AGActionBarActivity {

    public CheckBox dontShowCheckBox;

    public String activityTitle;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hotel_planning_help);

        dontShowCheckBox = (CheckBox) findViewById(R.id.dontShowCheckBox);

        // Must be set before the padding calculation below, which reads its width.
        displayMetrics = getResources().getDisplayMetrics();

        // Extract the params coming from the intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            activityTitle = extras.getString("activityTitle");
        }

        String title = activityTitle;
        if (title == null) {
            title = getResources().getString(R.string.plans);
        }

        setupToolbar(title);

        isPaused = true;

        //open Planning Notes activity if needed
        String doNotShowPlanningHelp = AppPreferences.instance.getStringPreference("doNotShow");

        // Any stored value skips the help. goToPlanning ignores its view argument, so null is
        // accepted. finish() does not end onCreate, so the layout setup below still runs.
        if (doNotShowPlanningHelp != null) {
            goToPlanning(null);
            finish();
        }

        Configuration config = getResources().getConfiguration();
        int screenOrientation = config.orientation;

        ScrollView emptyJournalSV = (ScrollView) findViewById(R.id.emptyJournalSV);

        emptyJournalSV.setVisibility(View.VISIBLE);

        // Padding is 5% of the screen width, e.g. 1080 px gives 54, and integer division gives a
        // half of 27.
        int padding = (int) (displayMetrics.widthPixels * 0.05);
        int paddingHalf = padding / 2;

        LinearLayout emptyJournalLL = (LinearLayout) findViewById(R.id.emptyJournalLayout);
        emptyJournalLL.setPadding(padding, paddingHalf, padding, padding);

        ImageView cyroTiaLogo = (ImageView) findViewById(R.id.cyroTiaLogo);
        cyroTiaLogo.setPadding(0, 0, paddingHalf, paddingHalf);

        TextView emptyNotebookText = (TextView) findViewById(R.id.emptyNotebookText);

        // The help text resource is parsed as HTML, so its markup shows as formatting.
        emptyNotebookText.setText(Html.fromHtml(getString(R.string.planning_help_text)));
        emptyNotebookText.setPadding(0, 0, 0, padding);

        TextView loginButton = (TextView) findViewById(R.id.loginButton);

        if (bottomBarLayoutMode > 0) {
            TextView cyroTiaLogoText = (TextView) findViewById(R.id.cyroTiaLogoText);

            cyroTiaLogoText.setTextSize(32);
            emptyNotebookText.setTextSize(20);
            loginButton.setTextSize(28);
        }
    }

    public void goToPlanning(View view) {
        // Writes "yes" only when the box is checked; onCreate tests only for a non-null value.
        if (dontShowCheckBox.isChecked()) {
            AppPreferences.instance.setString("doNotShow", "yes");
        }

        openActivityNode(".hotels.HotelInfoPlanningActivity", null);
    }

}
