/*
 * Screen for editing a visitor's name, surname and phone. Intent extras supply the toolbar title,
 * language and visitor id, and an existing visitor's fields prefill the inputs. Saving can start
 * from the button or from the keyboard's done action on the phone field. Both go through
 * validateAndSave, which requires all three fields and, on success, stores the visitor through
 * FootprintHelper and closes the screen.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.inputmethod.EditorInfo;

import androidx.cardview.widget.CardView;

import com.google.android.material.textfield.TextInputEditText;
import com.cyrotia.audioguide.data.footprint.FootprintHelper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.model.Visitor;
import app.callbacks.IconProvider;

public class VisitorEditActivity extends AGActionBarActivity implements IconProvider {

    public String activityTitle = null;
    public String visitorId = null;
    public Visitor visitor;

    public TextInputEditText nameInput;
    public TextInputEditText surnameInput;
    public TextInputEditText phoneInput;
    public CardView saveButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMainLayoutImage = false;
        showMainLayoutIcon = false;
        setContentView(R.layout.visitor_edit_activity);
        displayMetrics = getResources().getDisplayMetrics();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            activityTitle = extras.getString("activityTitle");
            currentLanguage = extras.getString("nodeId");
            visitorId = extras.getString("visitorId");
        }
        nameInput = findViewById(R.id.name);
        surnameInput = findViewById(R.id.surname);
        phoneInput = findViewById(R.id.telephone);
        // The watcher reformats the phone text as it is typed, so the saved phone is the formatted
        // string.
        phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        saveButton = findViewById(R.id.saveVisitor);
        String title = activityTitle != null ? activityTitle
                : getResources().getString(R.string.edit_visitor);
        setupToolbar(title);
        // When getVisitor returns null, the inputs stay empty and a new Visitor is created on
        // save.
        visitor = FootprintHelper.getVisitor(visitorId);
        if (visitor != null) {
            nameInput.setText(visitor.getName());
            surnameInput.setText(visitor.getSurname());
            phoneInput.setText(visitor.getPhone());
        }

        saveButton.setOnClickListener(view -> {
            if (validateAndSave(this)) {
                this.onBackPressed();
            }
        });

        phoneInput.setOnEditorActionListener((view, actionId, event) -> {
           if (actionId == EditorInfo.IME_ACTION_DONE) {
               if (validateAndSave(VisitorEditActivity.this)) {
                   VisitorEditActivity.this.onBackPressed();
               }
               // Returning true consumes the done action whether or not saving succeeded; other
               // actions return false and get default handling.
               return true;
           } else {
               return false;
           }
        });
    }

    /**
     * Checks phone, then surname, then name, and each empty field shows its own error. When
     * several fields are empty, the name field, checked last, ends up with focus. Any error gives
     * one toast and returns false, and nothing is saved.
     */
    public static boolean validateAndSave(VisitorEditActivity activity) {
        var errorTriggered = false;
        var phone = activity.phoneInput.getText().toString();
        if (phone.isEmpty()) {
            errorTriggered = true;
            activity.phoneInput.setError(activity.getString(R.string.
                    empty_telephone_tip));
            activity.phoneInput.requestFocusFromTouch();
        }
        var surname = activity.surnameInput.getText().toString();
        if (surname.isEmpty()) {
            errorTriggered = true;
            activity.surnameInput.setError(activity.getString(R.string.
                    empty_surname_tip));
            activity.surnameInput.requestFocusFromTouch();
        }
        var name = activity.nameInput.getText().toString();
        if (name.isEmpty()) {
            errorTriggered = true;
            activity.nameInput.setError(activity.getString(R.string.
                    empty_name_tip));
            activity.nameInput.requestFocusFromTouch();
        }
        if (errorTriggered) {
            AGActionBarActivity.showToast(activity
                    .getString(R.string.visitor_edit_tip));
            return false;
        } else {
            // The visitor is fetched again by id instead of reusing the one loaded in onCreate,
            // and a new Visitor is made when none exists. Its three fields are then overwritten
            // with the input text before updateVisitor stores it.
            activity.visitor =  FootprintHelper.getVisitor(activity.visitorId);
            if (activity.visitor == null) {
                activity.visitor = new Visitor();
            }
            activity.visitor.setName(activity.nameInput.getText().toString());
            activity.visitor.setSurname(activity.surnameInput.getText().toString());
            activity.visitor.setPhone(activity.phoneInput.getText().toString());
            FootprintHelper.updateVisitor(activity.visitor);
            return true;
        }
    }

    @Override
    public final void onBackPressed() {
        // The slide-back animation is applied right after super finishes the screen, replacing the
        // default exit transition.
        super.onBackPressed();
        overridePendingTransition(R.anim.move_back_in,
                R.anim.move_back_out);
    }

    @Override
    public final Drawable getIcon() {
        Drawable icon = null;
        // The background drawable is returned only on the first run. An OutOfMemoryError while
        // loading it is caught, and null is returned instead.
        if (firstRun) {
            try {
                icon = getResources().getDrawable(R.drawable.journal_background);
            } catch (OutOfMemoryError ignored) { }
        }
        return icon;
    }
}
