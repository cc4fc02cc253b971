package com.cyrotia.audioguide.ui.activities.hotels;

import com.facebook.GraphRequest;

public final class LoginCallbackAdapter implements GraphRequest.d_2
{
	public final LoginCallbackHandler loginCallback;

	public LoginCallbackAdapter(final LoginCallbackHandler loginCallback)
	{
		super();
		this.loginCallback = loginCallback;
	}
}
