/*
 * Debounces the map filter's search field. afterTextChanged stores the trimmed word in AppData at
 * once, then cancels any pending filterView.searchWordTask and posts it again, so the filter runs
 * one second after the last change.
 */
package support;

import android.text.Editable;
import android.text.TextWatcher;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.ui.components.FilterViewFast;

/**
 * Search field of the map filter: stores the typed word and reruns the filter once typing has
 * paused for a second.
 */
public final class FilterTextWatcher implements TextWatcher {
    public static final long DELAY_MS = 1000L;

    public final FilterViewFast filterView;

    public FilterTextWatcher(FilterViewFast filterView) {
        this.filterView = filterView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String word = s.toString().trim();
        // A word that is unchanged apart from surrounding spaces is neither stored nor
        // rescheduled; the "" + keeps a null stored word from failing on trim.
        if (word.equals(("" + AppData.getInstance().getMapSearchWordFilter()).trim())) {
            return;
        }
        AppData.getInstance().setMapSearchWordFilter(word);
        // Typing c, ca and cat within a second cancels the first two posts, so the task runs once,
        // a second after cat.
        filterView.handler.removeCallbacks(filterView.searchWordTask);
        filterView.handler.postDelayed(filterView.searchWordTask, DELAY_MS);
    }
}
