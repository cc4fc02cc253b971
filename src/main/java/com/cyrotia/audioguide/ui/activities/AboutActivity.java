/*
 * About screen that sets up the toolbar with a back arrow and a destination-specific title and
 * subtitle, and shows logo and footer images. Two underlined text views act as links. Tapping the
 * email address opens a send intent addressed to the shown text, or a dialog when no app can
 * handle it. Tapping the terms opens BrowserActivity, and the toolbar's home item closes the
 * screen.
 */
package com.cyrotia.audioguide.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.providers.DestinationDependingObjectsProvider;
import com.cyrotia.audioguide.london.R;

import app.dialog.AlertDialogBuilder;

public class AboutActivity extends AGActionBarActivity {

    public TextView emailView;
    public TextView termsView;

    public ImageView logoView;
    public ImageView bottomView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.app_actionbar);
        // The toolbar must be installed as the support action bar before the getSupportActionBar
        // calls below can use it.
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_route_btn_back_black);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();
        this.getSupportActionBar().setTitle(DestinationDependingObjectsProvider.getStringByName("app_name_splash_first"));
        this.getSupportActionBar().setSubtitle(DestinationDependingObjectsProvider.getStringByName("app_name_splash_second"));

        logoView = findViewById(R.id.bg_logo);
        bottomView = findViewById(R.id.bg_bottom);

        // The images are looked up by file name through ResourceProvider rather than by resource
        // id.
        Drawable logo = ResourceProvider.getDrawableLocalizedResourceByName("bg_about_logo.png");
        Drawable bottom = ResourceProvider.getDrawableLocalizedResourceByName("bg_about_bottom.png");

        logoView.setImageDrawable(logo);
        bottomView.setImageDrawable(bottom);

        this.emailView = findViewById(R.id.email_address);
        // The underline marks these views as links; they are otherwise plain TextViews with click
        // listeners.
        emailView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        emailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setType("vnd.android.cursor.item/email");
                // The recipient is whatever text the view shows, so changing that text in the
                // layout changes the address.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {(String) emailView.getText()});

                // A handler is checked for first, because startActivity with no matching app would
                // throw.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
                else {
                    AlertDialogBuilder.instance.buildFromResourceIds(
                            v.getContext(),
                            R.string.no_email_app_title,
                            R.string.no_email_app_text,
                            R.string.dialog_ok,
                            null).show();
                }
            }
        });

        this.termsView = findViewById(R.id.terms);
        termsView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        termsView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Context c = AboutActivity.this;
                Intent intent = new Intent(c, BrowserActivity.class);
                c.startActivity(intent);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow arrives as android.R.id.home; it finishes the activity rather than
            // navigating to a parent.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
