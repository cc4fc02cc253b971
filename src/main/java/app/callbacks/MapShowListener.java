/*
 * Callback for a request to show something on the map, given the sending view.
 */
package app.callbacks;

import android.view.View;

public interface MapShowListener {
	void showOnMap(View sender);
}
