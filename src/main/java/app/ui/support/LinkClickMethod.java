/*
 * Handles taps on URL spans in a TextView and opens the link itself instead of using the default
 * link handling. The touch point is turned into a text offset, and the first URL span at that
 * offset decides what happens. Without a usable connection, links other than tel and mailto only
 * raise a toast. Otherwise, http, https, www, tel and mailto links start either the embedded web
 * activity or a generic view intent. The Context set through withContext is static and shared by
 * the single instance, so the most recent call applies to every widget using it.
 */
package app.ui.support;

import android.content.Context;
import android.content.Intent;
import android.text.method.LinkMovementMethod;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.WebActivity;

import app.imageloader.BitmapDecoder;
import app.state.AppState;

public final class LinkClickMethod extends LinkMovementMethod {
    public static Context context;
    public static LinkClickMethod instance = new LinkClickMethod();

    public static android.text.method.MovementMethod withContext(Context c) {
        context = c;
        return instance;
    }

    @Override
    public final boolean onTouchEvent(android.widget.TextView widget, android.text.Spannable buffer, android.view.MotionEvent event) {
        int action = event.getAction();
        if (action == android.view.MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts the touch point from view coordinates to layout coordinates by removing the
            // padding and adding the current scroll offset.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            android.text.Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-length range returns only the spans that cover the tapped character.
            android.text.style.URLSpan[] link = buffer.getSpans(off, off, android.text.style.URLSpan.class);
            if (link.length != 0) {
                final String uri = link[0].getURL();
                // tel and mailto links pass offline. Any other link needs a usable connection, and
                // the toast appears only when the context is an AGActionBarActivity.
                if ((!uri.contains("tel") && !uri.contains("mailto")) && !AppState.isConnectionUsable()) {
                    if (context instanceof AGActionBarActivity) {
                        AGActionBarActivity.showToast(context.getString(R.string.network_connection_reqired));
                    }
                } else if (uri.contains("https") | uri.contains("tel") | uri.contains("mailto") | uri.contains("http") | uri.contains("www")) {
                    final Intent intent;
                    // tel and mailto links always go to a generic view intent, even when the
                    // embedded browser would be chosen for them.
                    if (AppData.useEmbededBrowser(uri) && !uri.contains("tel") && !uri.contains("mailto")) {
                        intent = new Intent(context, WebActivity.class);
                        intent.putExtra("key_url", uri);
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, BitmapDecoder.toUri(uri));
                    }
                    context.startActivity(new Intent(intent));
                }
                // Returns true for every tap on a link, handled or not, so the default link
                // handling never runs for it.
                return true;
            }
        }

        // Events other than ACTION_UP, and taps that miss every link, fall through to the standard
        // behaviour.
        return super.onTouchEvent(widget, buffer, event);
    }
}
