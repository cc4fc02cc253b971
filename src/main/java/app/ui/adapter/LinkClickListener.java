/*
 * Click listener that holds a Context and a text and passes both to ResourceIds.showToast on every
 * click.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;

import app.util.ResourceIds;

public final class LinkClickListener implements View.OnClickListener {
    public final Context context;
    public final String text;

    @Override
    public final void onClick(View view) {
        ResourceIds.showToast(context, text);
    }

    public LinkClickListener(Context context2, String text2) {
        context = context2;
        text = text2;
    }
}
