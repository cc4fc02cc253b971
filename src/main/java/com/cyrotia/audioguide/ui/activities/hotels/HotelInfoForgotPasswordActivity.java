/*
 * Lets a user request a new password by email, with the same services list fragment as the other
 * hotel screens. onCreate adds or reattaches the fragment, fills the email field from the stored
 * login or the saved state, and in landscape sizes the form from the screen height.
 * onGetPassPressed checks connectivity and input, clears canRequest and starts PasswordRequestTask
 * through startTask. onPostExecute gets the task's result, sets canRequest again and shows a
 * success or failure toast.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.hotels.TokenHolder;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.cyrotia.mtg.model.hotel.AuthForm;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.io.File;

import app.settings.AppPreferences;
import app.state.AppState;

public class HotelInfoForgotPasswordActivity extends TaskFragmentActivity {

    public EditText emailField;
    /**
     * Cleared when a request starts and set again in onPostExecute. While it is false, both the
     * button and back are ignored, so only one request runs at a time.
     */
    public boolean canRequest = true;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        setContentView(R.layout.activity_hotel_info_forgot_password);

        // Add service call menu.
        if (savedInstanceState == null) {
            File cacheFile = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");
            if ((cacheFile.exists() && cacheFile.length() != 0) || AppState.isConnectionUsable()) {
                serviceListFragment = new ServicesListFragment();
                serviceListFragment.activity = this;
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
            try {
                serviceListFragment = (ServicesListFragment) getSupportFragmentManager().findFragmentByTag("777");
                serviceListFragment.activity = this;
            } catch (Exception ignore) {
            }
        }
        // End of service call menu.

        String title = getResources().getString(R.string.hotel_info_login_forgot);
        setupToolbar(title);

        final CardView forgetCardView = (CardView) findViewById(R.id.hotelInfoForgetButton);
        emailField = (EditText) findViewById(R.id.HotelInfoEmailEditText);
        // The stored login is set first, then replaced by the text saved under "loginKey" when the
        // activity is recreated, so an edited address survives rotation.
        emailField.setText(HotelInfoPreferences.getLogin());
        if (savedInstanceState != null) {
            emailField.setText(savedInstanceState.getString("loginKey", ""));
        }

        // Landscape widths come from the screen height. With heightPixels 720 and density 2 the
        // threshold is 720, and 720 is not below it, so the outer layout gets 792 px and the card
        // 504 px (0.7 × 720). A 600 px high screen at that density would give the card 600 px.
        // Mode 1 sets only the outer layout, and other modes change nothing.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (bottomBarLayoutMode == 0) {
                LinearLayout forgetLayout = (LinearLayout) findViewById(R.id.hotelInfoForgetLL2);
                ViewGroup.LayoutParams layoutParams = forgetLayout.getLayoutParams();
                layoutParams.width = (int) (displayMetrics.heightPixels * 1.1f);

                if (displayMetrics.heightPixels < (int) (360 * displayMetrics.density)) {
                    forgetCardView.getLayoutParams().width = (int) (displayMetrics.heightPixels * 1.0f);
                } else {
                    forgetCardView.getLayoutParams().width = (int) (displayMetrics.heightPixels * 0.7f);
                }
            } else if (bottomBarLayoutMode == 1) {
                LinearLayout forgetLayout = (LinearLayout) findViewById(R.id.hotelInfoForgetLL2);
                ViewGroup.LayoutParams layoutParams = forgetLayout.getLayoutParams();
                layoutParams.width = (int) (displayMetrics.heightPixels * 1.1f);
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate under the same key.
        outState.putString("loginKey", emailField.getText().toString());
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Records this screen as the last page whenever the activity is destroyed.
        AppPreferences.instance.setLastPageId("class:.hotels.HotelInfoForgotPasswordActivity");
    }

    @Override
    public final void onBackPressed() {
        FrameLayout serviceListContainer = (FrameLayout) findViewById(R.id.serviceListContainer);
        // A visible services list is closed first, so one back press returns to the form instead
        // of leaving it.
        if (serviceListFragment != null && serviceListFragment.getView() != null && serviceListFragment.getView().getVisibility() == View.VISIBLE && serviceListContainer != null) {
            hideServiceList();
            return;
        }
        if (!canRequest) {
            return;
        }
        super.onBackPressed();
    }

    public void onGetPassPressed(View view) {
        if (!canRequest) {
            return;
        }

        if (!AppState.isConnectionUsable()) {
            showToast(getString(R.string.hotel_info_network_unavaliable));
            return;
        }

        // A missing or empty email field only shows a toast; nothing is sent and canRequest stays
        // set.
        boolean canRequest = true;
        if (emailField == null || emailField.getText().toString().isEmpty()) {
            canRequest = false;
        }

        if (!canRequest) {
            String toastText = getString(R.string.hotel_info_email_not_empty);
            showToast(toastText);
            return;
        } else {
            String email = emailField.getText().toString();
            // The email is the first argument of the AuthForm that PasswordRequestTask receives as
            // objects[0].
            AuthForm form = new AuthForm(email, "0000000000");
            this.canRequest = false;
            startTask(new PasswordRequestTask(), form, null);
        }
    }

    @Override
    public final void onPostExecute(Object result) {
        ResponseHolder responseHolder = (ResponseHolder) result;
        canRequest = true;

        String toastText = getString(R.string.hotel_info_generate_password_success);
        // Counts as success only when a response holder came back and its getResponseCode() is
        // null. A null result or any response code gives the failure toast.
        if (responseHolder == null || responseHolder.getResponseCode() != null) {
            toastText = getString(R.string.hotel_info_generate_password_fail);
        }

        showToast(toastText);
    }

    public static final class PasswordRequestTask extends AGAsyncTask {

        @Override
        public final Object doInBackground(Object... objects) {
            // Sends the form passed to startTask to the forgot-password endpoint and asks
            // HttpRequestHelper to read the reply as TokenHolder. The returned object is what
            // onPostExecute casts to ResponseHolder.
            return HttpRequestHelper.sendHttpRequest("https://service.example/rest/auth/forgotFromMobile", objects[0], TokenHolder.class);
        }
    }

}
