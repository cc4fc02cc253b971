package com.cyrotia.audioguide.ui.activities.hotels;

public final class LoginCallbackHandler implements y4.n_2<v5.k_2> {
    public final HotelInfoLoginActivity activity;
    public LoginCallbackHandler(HotelInfoLoginActivity activity) {
        this.activity = activity;
    }

}
