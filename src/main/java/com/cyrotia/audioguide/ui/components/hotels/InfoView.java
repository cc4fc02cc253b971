/*
 * Shows a white block of selectable text with clickable links, revealing its info layout once
 * setInfo receives non-empty text.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotia.audioguide.london.R;

import app.ui.support.LinkClickMethod;

public class InfoView extends LinearLayout {

	public TextView infoText;
	public LinearLayout infoLayout;

	public InfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_info_view, this);
		if (this.isInEditMode()) {
			return;
		}
		this.infoText = (TextView) findViewById(R.id.infoText);
		this.infoText.setLinksClickable(true);
		this.infoText.setTextIsSelectable(true);
		this.infoText.setFocusable(true);
		this.infoText.setLongClickable(true);
		// LinkClickMethod keeps its context in a static field, so each new InfoView points it at
		// its own context before using the shared instance.
		LinkClickMethod.context = getContext();
		this.infoText.setMovementMethod(LinkClickMethod.instance);
		this.infoLayout = (LinearLayout) findViewById(R.id.infoLayout);
		this.infoText.setTextColor(Color.WHITE);
		this.infoText.setLinkTextColor(this.getResources().getColor(R.color.color_blue_true));
	}

	/**
	 * Null or empty text changes nothing: neither the old text nor the visibility is cleared.
	 */
	public void setInfo(CharSequence text) {
		if (text != null && text.length() != 0) {
			this.infoText.setText(text);
			this.infoLayout.setVisibility(View.VISIBLE);
		}
	}
}
