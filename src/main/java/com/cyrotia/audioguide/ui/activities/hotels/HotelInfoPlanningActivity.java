/*
 * Hosts a PlanningView for the user's planning notes and activates it on create and again after a
 * state restore. Back, tick and cancel presses all go through handleBackPress. An open text dialog
 * is saved instead of leaving, while an open day dialog is dismissed and the activity then goes
 * back as well. Destroying the activity records "service:usernotes" as the last page id.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.Bundle;
import android.view.View;

import app.settings.AppPreferences;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.components.hotels.PlanningView;

public class HotelInfoPlanningActivity extends AGActionBarActivity {

    public PlanningView planningView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_planning_notes);

        planningView = (PlanningView) findViewById(R.id.planningView);
        planningView.setActive(true);
        planningView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Re-activates the view after a restore only when it is visible.
        if (planningView.getVisibility() == View.VISIBLE) {
            planningView.setActive(true);
            planningView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        AppPreferences.instance.setLastPageId("service:usernotes");
    }

    public void onTickPressed(View view) {
        handleBackPress();
    }

    public void onCancelButtonPressed(View view) {
        handleBackPress();
    }

    public final void handleBackPress() {
        //check if we have a dialog opened
        boolean dialogShown = false;

        // The text dialog takes precedence. Closing the day dialog leaves dialogShown false, so
        // that press also leaves the activity.
        if (planningView.active) {
            if (planningView.editTextDialog.active) {
                dialogShown = true;

                planningView.editTextDialog.onSaveClicked(null);
            } else if (planningView.editDayDialog.active) {
                planningView.editDayDialog.active = false;
                planningView.editDayDialog.onDialogDismissed(null);
            }
        }

        //go back in activity stack unless the text dialog was closed
        if (!dialogShown) {
            // Calls the superclass directly, because this class's onBackPressed would loop back
            // into handleBackPress.
            super.onBackPressed();
        }
    }

    @Override
    public final void onBackPressed() {
        handleBackPress();
    }

}
