/*
 * Shows the signed-in user's profile fields and sends edits to the server. onCreate fills the
 * name, profile-name and company fields from HotelInfoPreferences, and either creates the services
 * list fragment or re-attaches it; the back button can hide that fragment. onSaveClick packs the
 * fields into an AuthForm and runs UpdateSelfTask through startTask. The result arrives in
 * onPostExecute, which on success writes the same fields back to preferences and to the local chat
 * database. The canSave flag links the two halves: it is cleared when a request starts and set
 * again whenever a result comes back.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.state.AppState;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.hotels.TokenHolderDelayed;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.cyrotia.audioguide.ui.activities.chat.ChatUserInfo;
import com.cyrotia.mtg.model.hotel.AuthForm;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import logging.Logger2;

import java.io.File;

public class HotelInfoProfileActivity extends TaskFragmentActivity {
  public EditText firstNameEditText;
  public EditText lastNameEditText;
  public EditText profileNameEditText;
  public EditText companyNameEditText;

  /**
   * used to prevent clicking 2 or more times and so invoking the
   * network asynchronous calls
   */
  public boolean canSave = true;

  @Override
  public final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    AGActionBarActivity.displayMetrics = getResources().getDisplayMetrics();

    setContentView(R.layout.activity_hotel_info_profile);
    showBottomBar = false;

    File f = null;
    // On a fresh start the fragment is created only if a non-empty services cache file exists or
    // the connection is usable; with neither, isCallEnabled is turned off and no fragment is
    // added.
    if (savedInstanceState == null) {
      f = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");
      boolean toSkipInitialisation = false;
      if (!f.exists() || f.length() == 0) {
        if (!AppState.isConnectionUsable()) {
          isCallEnabled = false;
          toSkipInitialisation = true;
        }
      }

      if (toSkipInitialisation == false) {
        serviceListFragment = new ServicesListFragment();
        serviceListFragment.activity = this;
        // A retained instance survives configuration changes, which is why the else branch looks
        // it up by the same "777" tag instead of creating a new one.
        serviceListFragment.setRetainInstance(true);
        serviceListFragment.cacheFile = f;
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().add(R.id.serviceListContainer,
            serviceListFragment,
            "777").commit();
      }
    }
    else {
      // If no fragment has that tag, findFragmentByTag returns null and setting its activity
      // throws; the catch leaves serviceListFragment null, so onBackPressed falls back to the
      // default behaviour.
      try {
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        serviceListFragment = (ServicesListFragment)fm.findFragmentByTag("777");
        // re-attach the retained fragment to this activity
        serviceListFragment.activity = this;
      } catch (Exception e) {
      }
    }

    setupToolbar(getResources().getString( R.string.my_profile));

    firstNameEditText = findViewById(R.id.HotelInfoFirstNameEditText);
    lastNameEditText = findViewById(R.id.HotelInfoLastNameEditText);
    EditText emailEditText = findViewById(R.id.HotelInfoEmailEditText);
    Button changePassBtn = findViewById(R.id.HotelInfoChangePassText);
    profileNameEditText = findViewById(R.id.HotelInfoProfileNameEditText);
    companyNameEditText = findViewById(R.id.HotelInfoCompanyNameEditText);

    firstNameEditText.setText(HotelInfoPreferences.getFirstName());
    lastNameEditText.setText(HotelInfoPreferences.getLastName());
    profileNameEditText.setText(HotelInfoPreferences.getProfileName());
    companyNameEditText.setText(HotelInfoPreferences.getCompanyName());

    HotelInfoPreferences.getUserId();
    String login = HotelInfoPreferences.getLogin();
    // Logins containing "dummy.dm" are kept out of the email field, which then stays empty.
    if (login != null && !login.contains("dummy.dm")) {
      emailEditText.setText(login);
    }

    String snUserId = HotelInfoPreferences.getSnUser();
    // The change-password button is made visible only when getSnUser returns null or a blank
    // string.
    if (snUserId == null || snUserId.trim().isEmpty()) {
      changePassBtn.setVisibility(View.VISIBLE);
    }

    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      // in landscape mode set the layout width manually
      LinearLayout registerLL = findViewById(R.id.hotelInfoProfileLL);
      ViewGroup.LayoutParams layoutParams = registerLL.getLayoutParams();

      // Example: with density 2.0, bottomBarLayoutMode 1 gives 480 dp = 960 px, and mode 2 or
      // higher gives 800 dp = 1600 px; the width is written into the existing LayoutParams during
      // onCreate, before the first layout pass.
      final float dp = AGActionBarActivity.bottomBarLayoutMode < 2 ?
          480 : 800;
      int width = (int)(AGActionBarActivity.displayMetrics.density * dp); // width in pixels
      layoutParams.width = width;
    }
  }

  @Override
  public final void onPostExecute(Object result, String tag) {
    ResponseHolder responseHolder = (ResponseHolder)result;
    canSave = true;
    String msg = null;
    if (responseHolder == null) {
      msg = getString(R.string.no_response);
    }
    else if (responseHolder.getResponseCode() == null) {

      if (responseHolder.getResponse() == null) {
        msg = getString(R.string.internal_server_error);
      }
      else {
        try {
          // Preferences are written from the current text of the fields, not from the server
          // reply, so edits made while the request ran are stored as well.
          HotelInfoPreferences.storeFirstName(firstNameEditText.getText().toString());
          HotelInfoPreferences.storeLastName(lastNameEditText.getText().toString());
          HotelInfoPreferences.storeProfileName(profileNameEditText.getText().toString());
          HotelInfoPreferences.storeCompanyName(companyNameEditText.getText().toString());

          // save data into chat db if possible
          ChatDB db = null;
          // The chat database is used only if its file already exists, and the four updates run
          // only when getChatUserById(null) returns a record; otherwise only preferences change.
          File dbFile = new File(AppState.getStoragePath() + File.separator + "chatdb.sqlite");
          if (dbFile.exists()) {
            db = ChatDB.getInstance();
          }

          ChatUserInfo self = null;
          if (db != null) {
            self = db.getChatUserById(null);
          }

          if (db != null && self != null) {
            db.changeUserFirstname(self.id, HotelInfoPreferences.getFirstName());
          }

          if (db != null && self != null) {
            db.changeUserLastname(self.id, HotelInfoPreferences.getLastName());
          }

          if (db != null && self != null) {
            db.changeUserNickname(self.id, HotelInfoPreferences.getProfileName());
          }

          if (db != null && self != null) {
            db.changeUserCompany(self.id, HotelInfoPreferences.getCompanyName());
          }

          AGActionBarActivity.showToast(getResources().getString(R.string.profile_saved));
          // Returning here skips the error toast at the end; falling through to the generic
          // message means one of the stores threw.
          return;

        } catch (Exception e) {
          Logger2.error("HotelInfoProfileActivity", "Exception!!!", e);
        }

        msg = getResources().getString(R.string.something_went_wrong);
      }
    }

    else if (responseHolder.getResponseCode().isEmpty()) {
      msg = getString(R.string.internal_server_error);
    }

    else {
      msg = getResources().getString(R.string.something_went_wrong);
    }

    AGActionBarActivity.showToast(msg);
  }

  public void onSaveClick(View v) {
    // Ignores taps while a save request is in flight.
    if (!canSave) {
      return;
    }

    String msg = null;
    if (AppState.isConnectionUsable()) {

      try {
        // The first two constructor arguments are null; the form carries the first and last name,
        // plus the company and nickname set below.
        AuthForm userForm = new AuthForm(null, null, firstNameEditText.getText().toString(),
            lastNameEditText.getText().toString());

        userForm.setCompanyName(companyNameEditText.getText().toString());
        userForm.setNickName(profileNameEditText.getText().toString());

        // canSave is cleared only after the form is built, so an exception while building leaves
        // saving enabled and shows the generic error instead.
        canSave = false;

        startTask(new UpdateSelfTask(), userForm, "SAVE_PROFILE");
        return;

      } catch (Exception e) {
        Logger2.error("HotelInfoProfileActivity", "Exception!!!", e);
      }

      msg = getString(R.string.something_went_wrong);

    } else {
      msg = getString(R.string.network_unavailable);
    }

    AGActionBarActivity.showToast(msg);
  }

  @Override
  public final void onBackPressed() {
    FrameLayout serviceListContainer = (FrameLayout) findViewById(R.id.serviceListContainer);
    // Back first hides the services list if its view is visible; only otherwise does the activity
    // close.
    if (serviceListFragment != null && serviceListFragment.getView() != null &&
        serviceListFragment.getView().getVisibility() == View.VISIBLE && serviceListContainer != null) {

      hideServiceList();

    }
    else {
      super.onBackPressed();
    }
  }

  public void onChangePassPressed(View v) {
    startActivity(new Intent(this, HotelInfoNewPasswordActivity.class));
  }

  public final static class UpdateSelfTask extends AGAsyncTask {
    @Override
    public final Object doInBackground(Object[] args) {
      // The stored token is set on HttpRequestHelper before each call; args[0] is the AuthForm
      // passed to startTask, and the reply is parsed as TokenHolderDelayed.
      HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
      return HttpRequestHelper.sendHttpRequest("https://api.example/rest/user/updateSelf",
          args[0], TokenHolderDelayed.class);
    }
  }
}
