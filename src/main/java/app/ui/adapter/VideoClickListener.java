/*
 * Reads the PoiItem's video URL, dims the tapped view to 30% alpha, and starts an activity from
 * the activity of the holder's outer adapter: WebActivity with the URL under "key_url", or an
 * ACTION_VIEW intent on the URI from BitmapDecoder.toUri.
 */
package app.ui.adapter;

import android.content.Intent;
import android.view.View;

import app.imageloader.BitmapDecoder;
import app.poi.PoiItem;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.ui.activities.WebActivity;

/**
 * Opens the video of a POI, in the embedded browser where the URL allows it.
 */
public final class VideoClickListener implements android.view.View.OnClickListener
{
    public final PoiGridAdapter2.PoiViewHolder holder;

    public final PoiItem data;


    public VideoClickListener(PoiGridAdapter2.PoiViewHolder holder, PoiItem data) {
        this.holder=holder;
        this.data=data;
    }

    public final void onClick(View view)
    {
        PoiGridAdapter2 adapter = holder.outer;
        String videoUrl = data.poi.getVideoUrl();
        view.setAlpha(0.3F);
        Intent intent;
        // AppData.useEmbededBrowser decides for each URL which of the two intents is built.
        if (AppData.useEmbededBrowser(videoUrl)) {
            intent = new Intent(adapter.activity, WebActivity.class);
            intent.putExtra("key_url", videoUrl);
        } else {
            intent = new Intent("android.intent.action.VIEW", BitmapDecoder.toUri(videoUrl));
        }
        adapter.activity.startActivity(intent);
    }
}
