package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.mtg.model.hotel.AuthForm;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONObject;

/**
 * The Facebook profile of the user who just logged in: keeps name and e-mail on the login screen
 * and signs in to the backend with the Facebook token ("LOGIN_FB").
 */
public final class LoginCallbackAdapter implements GraphRequest.GraphJSONObjectCallback
{
	public final LoginCallbackHandler loginCallback;

	public LoginCallbackAdapter(final LoginCallbackHandler loginCallback)
	{
		super();
		this.loginCallback = loginCallback;
	}

	@Override
	public void onCompleted(JSONObject object, GraphResponse response)
	{
		HotelInfoLoginActivity activity = loginCallback.activity;
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (object == null || token == null) {
			AGActionBarActivity.showToast(activity.getString(R.string.login_via_network_error));
			return;
		}
		activity.email = object.optString("email", null);
		activity.firstName = object.optString("first_name", null);
		activity.lastName = object.optString("last_name", null);
		HotelInfoLoginActivity.socialToken = token.getToken();
		AuthForm myForm = new AuthForm(null, null, null, "facebook", HotelInfoLoginActivity.socialToken);
		activity.startTask(new HotelInfoLoginActivity.SocialLoginTask(), myForm, "LOGIN_FB");
	}
}
