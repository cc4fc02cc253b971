/*
 * Lets the user set a new password for the stored hotel login. onCreate builds the form and, in
 * landscape, sizes its container. onSetPassPressed checks the network and the input, then builds
 * an AuthForm from the stored login and the typed password. It hands that form to
 * PasswordChangeTask through startTask, and the task's result returns in onPostExecute.
 * submitEnabled is cleared before the task starts and set again when the result arrives, so while
 * a request is pending both back presses and further taps do nothing.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.state.AppState;
import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.hotels.TokenHolder;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.mtg.model.hotel.AuthForm;
import com.cyrotia.utils.hotels.HttpRequestHelper;

public class HotelInfoNewPasswordActivity extends TaskFragmentActivity {
    public EditText passwordField;
    /**
     * Acts as the pending-request lock: false from the moment a task is started until
     * onPostExecute runs.
     */
    public boolean submitEnabled = true;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        setContentView(R.layout.activity_hotel_info_new_password);
        isCallEnabled = false;
        setupToolbar(getResources().getString(R.string.hotel_change_password));

        passwordField = findViewById(R.id.HotelInfoPassEditText);

        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout linearLayout = findViewById(R.id.hotelInfoNewPassLL);
            int layoutMode = AGActionBarActivity.bottomBarLayoutMode;

            float widthForTablet;
            // Modes 0 and 1 get a 480dp container and higher modes get 800dp; the dp value times
            // density gives pixels, e.g. mode 2 at density 2.0 gives 1600 px.
            if (layoutMode < 2) {
                widthForTablet = 480;
            } else {
                widthForTablet = 800;
            }

            ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();
            layoutParams.width = (int) (widthForTablet * displayMetrics.density);
        }
    }

    @Override
    public final void onBackPressed() {
        // Leaving is blocked while the password request is in flight, so the result always comes
        // back to a live screen.
        if (!submitEnabled) {
            return;
        }
        super.onBackPressed();
    }

    public void onSetPassPressed(View view) {
        if (!submitEnabled) {
            return;
        }

        if (!AppState.instance.isNetworkConnected()) {
            AGActionBarActivity.showToast(getString(R.string.hotel_info_network_unavaliable));
            return;
        }

        // A null field or empty text counts as empty; whitespace alone passes this check.
        boolean isPassNotEmpty = passwordField != null && !passwordField.getText().toString().isEmpty();
        if (!isPassNotEmpty) {
            AGActionBarActivity.showToast(getString(R.string.hotel_info_pass_not_empty));
            return;
        }

        AuthForm loginForm = new AuthForm(HotelInfoPreferences.getLogin(), passwordField.getText().toString());
        // Cleared before the task starts so a second tap cannot send a second request.
        submitEnabled = false;
        startTask(new PasswordChangeTask(), loginForm, null);
    }

    @Override
    public final void onPostExecute(Object o) {
        ResponseHolder<TokenHolder> response = (ResponseHolder<TokenHolder>) o;
        submitEnabled = true;

        // Success means a non-null holder with no response code; a null holder or any code is
        // reported as a failure and the screen stays open.
        if(response != null && response.getResponseCode() == null) {
            AGActionBarActivity.showToast(getString(R.string.hotel_info_change_password_success));
            // Calls the parent directly; submitEnabled was just set to true, so the result is the
            // same as a normal back press.
            super.onBackPressed();
        } else {
            AGActionBarActivity.showToast(getString(R.string.hotel_info_change_password_fail));
        }

    }

    /**
     * startTask passes the AuthForm in as params[0], and the server reply is parsed as a
     * TokenHolder wrapped in a ResponseHolder.
     */
    public static final class PasswordChangeTask extends AGAsyncTask {
        @Override
        public final Object doInBackground(Object[] params) {
            return HttpRequestHelper.sendHttpRequest("https://service.example/rest/auth/changePasswordFromMobile",
                    params[0], TokenHolder.class);
        }
    }

}
