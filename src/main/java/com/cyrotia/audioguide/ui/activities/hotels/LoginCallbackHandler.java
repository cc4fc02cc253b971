package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.Bundle;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;

/**
 * Result of the Facebook login button: on success the user's profile is asked for, and
 * LoginCallbackAdapter signs in with the token; cancel or error give the button back.
 */
public final class LoginCallbackHandler implements FacebookCallback<LoginResult> {
    public final HotelInfoLoginActivity activity;
    public LoginCallbackHandler(HotelInfoLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        activity.facebookButtonLayout.setAlpha(1.0f);
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new LoginCallbackAdapter(this));
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public void onCancel() {
        activity.facebookButtonLayout.setAlpha(1.0f);
    }

    @Override
    public void onError(FacebookException error) {
        activity.facebookButtonLayout.setAlpha(1.0f);
        AGActionBarActivity.showToast(activity.getString(R.string.login_via_network_error));
    }

}
