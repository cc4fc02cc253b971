/*
 * Screen with a single text field where a URL is typed; the goToUrl button handler packs the typed
 * text into an extras map and opens the web screen node with it, then fades this screen out.
 */
package com.cyrotia.audioguide.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cyrotia.audioguide.london.R;

import java.util.HashMap;

public class GoToUrlActivity extends AGActionBarActivity {

    public EditText urlInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_go_to_url);

        urlInput = findViewById(R.id.url);
    }


    public void goToUrl(View view) {
        HashMap<String, Object> extras = new HashMap();
        if (urlInput != null && urlInput.getText() != null)
            extras.put("key_url", urlInput.getText().toString());
        // The typed text doubles as the page title.
        extras.put("title", urlInput.getText().toString());
        extras.put("hideToolbar", "true");
        extras.put("key_no_zoom", true);
        extras.put("key_hide_toolbar", true);

        openActivityNode(".WebActivity2", extras);
        // No enter animation is used; this screen leaves with the alpha fade.
        overridePendingTransition(0, com.cyrotia.audioguide.london.R.anim.alpha_disappear);
    }
}
