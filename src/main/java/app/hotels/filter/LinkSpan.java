/*
 * Makes a span of text open its url when tapped. Links that AppData.useEmbededBrowser accepts open
 * in WebActivity with the url in the "key_url" extra; any other url goes out as an ACTION_VIEW
 * intent.
 */
package app.hotels.filter;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import app.imageloader.BitmapDecoder;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.ui.activities.WebActivity;

public final class LinkSpan extends ClickableSpan {

    public final String url;

    public LinkSpan(String url) {
        this.url = url;
    }

    @Override
    public final void onClick(View v) {
        // The url is trimmed at each use, so leading or trailing whitespace changes neither the
        // choice of browser nor the target.
        if(AppData.useEmbededBrowser(url.trim())){
            Intent webIntent = new Intent(v.getContext(), WebActivity.class);
            webIntent.putExtra("key_url", url.trim());
            v.getContext().startActivity(webIntent);
        }else{
            Intent w = new Intent(
                "android.intent.action.VIEW",
                BitmapDecoder.parseUri(url.trim()));
            v.getContext().startActivity(w);
        }
    }
}
