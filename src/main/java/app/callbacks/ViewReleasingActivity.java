/*
 * Activity base that, when destroyed, walks the content view tree and detaches drawables and child
 * views. clearViewTree recurses depth first: each view's background and, for an ImageView, its
 * drawable lose their callback, then a ViewGroup's children are cleared and removed. onCreate also
 * enables vector drawables from resources for compat.
 */
package app.callbacks;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;

public class ViewReleasingActivity extends AppUpdateListener {
    public final void clearViewTree(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                Drawable background = view.getBackground();
                if (background != null) {
                    background.setCallback(null);
                }
            }
            if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                if (imageView.getDrawable() != null) {
                    Drawable drawable = imageView.getDrawable();
                    if (drawable != null) {
                        drawable.setCallback(null);
                    }
                }
            }
            // AdapterView children are left attached, since AdapterView throws
            // UnsupportedOperationException from removeAllViews.
            if (!(view instanceof ViewGroup) || (view instanceof AdapterView)) {
                return;
            }
            int i = 0;
            while (true) {
                ViewGroup viewGroup = (ViewGroup) view;
                if (i >= viewGroup.getChildCount()) {
                    // Children are removed only after all have been visited, so indexes stay valid
                    // during the loop.
                    viewGroup.removeAllViews();
                    return;
                } else {
                    clearViewTree(viewGroup.getChildAt(i));
                    i++;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Starts at the first child of android.R.id.content; if it has no children, getChildAt
        // returns null and clearViewTree does nothing.
        clearViewTree((ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
    }
}
