package adapters;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Base of the app's ViewPager adapters that build their pages themselves in instantiateItem and
 * remove them in destroyItem.
 */
public abstract class PagerAdapterBase extends PagerAdapter {
}
