/*
 * Starts the intro video for a HotelIntroAdapter row on tap. When the connection is usable, it
 * replaces the poster container with a WebView loading the mp4 URL and records the WebView and the
 * playing flag on the adapter. Otherwise it shows a network toast.
 */
package app.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import app.state.AppState;

public final class VideoPlayClickListener implements View.OnClickListener {
    public final HotelIntroAdapter.IntroViewHolder holder;
    public final String videoUrl;

    public VideoPlayClickListener(HotelIntroAdapter.IntroViewHolder holder, String videoUrl) {
        this.holder = holder;
        this.videoUrl = videoUrl;
    }

    @Override
    public void onClick(View view) {
        // The flag makes this a one-time action; after an offline tap it stays false, so the user
        // can retry.
        if (! holder.outer.videoPlaying) {
            if (AppState.isConnectionUsable()) {
                holder.outer.videoContainer.setVisibility(View.GONE);
                holder.webContainer.removeAllViews();
                holder.outer.webView = new WebView(holder.outer.activity);
                holder.outer.webView.setBackgroundColor(0xFF000000);

                // Height matches the poster's 16:9 box, e.g. 603px on a 1080px-wide screen.
                holder.outer.webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, holder.outer.displayMetrics.widthPixels / 16 * 9));
                holder.webContainer.addView(holder.outer.webView);
                holder.outer.webView.loadDataWithBaseURL(/*baseUrl*/videoUrl, /*data*/"", "video/mp4", "utf-8", null);

                // Together with webView now being set, this stops onBindViewHolder from rebuilding
                // the video row.
                holder.outer.videoPlaying = true;
            } else {
                AGActionBarActivity.showToast(holder.outer.activity.getResources().getString(R.string.network_unavailable));
            }
        }
    }
}
