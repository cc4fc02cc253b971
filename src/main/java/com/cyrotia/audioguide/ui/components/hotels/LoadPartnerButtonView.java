/*
 * Button that, for a contact listing a partner link, shows the link's title and opens the link in
 * HotelInfoStartPageActivity when tapped, dimmed while no connection is usable.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity;
import com.cyrotia.mtg.model.mobile.contact.Contact;

import java.util.Map;

import app.state.AppState;

import app.imageloader.BitmapDecoder;

public class LoadPartnerButtonView extends LinearLayout {

	public TextView buttonText;
	public LinearLayout buttonLayout;
	public Context context;

	public LoadPartnerButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_load_partner_view, this);
		if (this.isInEditMode()) {
			return;
		}
		this.buttonText = (TextView) findViewById(R.id.buttonText);
		this.buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
	}

	/**
	 * The button is shown only when the contact's social networks hold both "mgc" and "mgc_title".
	 * The click re-checks the connection, so a tap while offline does nothing; any failure to
	 * parse the link or start the activity shows an invalid-link toast instead.
	 */
	public void setInfo(Contact contact) {
		if (contact == null) {
			return;
		}
		final Map<String, String> socialNetworks = contact.getSocialNetworks();
		if (socialNetworks != null && socialNetworks.get("mgc") != null && socialNetworks.get("mgc_title") != null) {
			this.setVisibility(View.VISIBLE);
			this.buttonText.setText("" + socialNetworks.get("mgc_title"));
			this.buttonLayout.setOnClickListener(view -> {
				if(AppState.isConnectionUsable()) {
					LoadPartnerButtonView.this.buttonLayout.startAnimation(AGActionBarActivity.alphaAnimation);
					try {
						Intent intent = new Intent(LoadPartnerButtonView.this.context, HotelInfoStartPageActivity.class);
						intent.setData(BitmapDecoder.parseUri(socialNetworks.get("mgc")));
						LoadPartnerButtonView.this.context.startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(LoadPartnerButtonView.this.context, LoadPartnerButtonView.this.context.getString(R.string.invalid_link), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		// Dimming reflects the connection at the time of this call and is applied even when the
		// button stays hidden; a null contact returns before it.
		if (!AppState.isConnectionUsable()){
			this.buttonLayout.setAlpha(0.5f);
		}else{
			this.buttonLayout.setAlpha(1f);
		}
	}
}
