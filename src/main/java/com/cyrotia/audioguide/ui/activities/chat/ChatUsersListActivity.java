/*
 * Opens ChatUserProfileActivity for a chosen entry, passing the chosen text as the "chatUserId"
 * extra. Apart from that, it records itself as the last page on destroy and plays a reverse slide
 * animation on back.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.settings.AppPreferences;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;

public class ChatUsersListActivity extends AGActionBarActivity implements ViewTextCallback{

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        AppPreferences.instance.setLastPageId("class:.chat.ChatUsersListActivity");
    }

    @Override
	public final void onViewTextChosen(View view, String text) {

        // A null view or null text is ignored; otherwise the text is passed on as the user id as
        // it stands.
        if (view == null || text == null)
            return;

		Intent intent = new Intent(this, ChatUserProfileActivity.class);

		intent.putExtra("chatUserId", text);
        startActivity(intent);
    }



    @Override
	public final void onBackPressed() {
		super.onBackPressed();

        overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
	}





    @Override
    public final void onStart() {
		super.onStart();
	}


}
