/*
 * Shows filter options as RecyclerView rows, listing only options that are neither selected nor
 * hold a selected child. The constructor sorts each option key into visibleKeys or highlightedKeys
 * and maps every key to its option in itemsByKey. onBindViewHolder then resolves a row position
 * through visibleKeys and itemsByKey, so both the row count and the binding depend on visibleKeys.
 * Each bound row gets its label, an icon loaded through a drawable cache shared by all rows, and a
 * RouteClickListener on its container.
 */
package app.ui.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.london.R;
import app.hotels.filter.FilterOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class FilterListAdapter extends RecyclerView.Adapter<FilterListAdapter.FilterViewHolder> {

    public Activity activity;
    public List<FilterOption> items;
    /**
     * Keys of the rows shown, in the order of items; a row position indexes this list.
     */
    public ArrayList visibleKeys;
    public HashMap itemsByKey;
    /**
     * Keys left out of the rows because the option or one of its children is selected; this class
     * only fills it.
     */
    public HashSet highlightedKeys;
    /**
     * Rows at positions below this count get an extra top margin when bound.
     */
    public int topCount = 0;

    public int layoutMode;
    /**
     * Passed to every loadImage call, so the drawables it holds are kept across bindings of all
     * rows.
     */
    public HashMap drawableCache;

    public final class FilterViewHolder extends RecyclerView.ViewHolder{
        /** The enclosing adapter, for the holder's click listeners. */
        public final FilterListAdapter adapter = FilterListAdapter.this;
        public LinearLayout container;
        public ImageView icon;
        public TextView title;

        public FilterViewHolder(View itemView){
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.item);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.itemTitle);
        }
    }

    public FilterListAdapter(Activity activity, List<FilterOption> items, int topCount, int layoutMode) {
        this.activity = activity;
        this.items = items;
        this.topCount = topCount;
        this.layoutMode = layoutMode;
        visibleKeys = new ArrayList();
        itemsByKey = new HashMap();
        highlightedKeys = new HashSet();

        // Options that are selected, or have a selected child, are kept out of the visible list
        for (FilterOption fla : items) {
            String key = new String(fla.key);
            boolean selected = false;

            // An option with children counts as selected only through a child, and its own
            // selected flag is then not read. For example, a parent whose children are
            // [unselected, selected] goes to highlightedKeys even if the parent's own flag is
            // false.
            if (fla.getChildren().size() > 0) {
                for (FilterOption opt : fla.getChildren()) {
                    if (opt.selected) {
                        selected = true;
                        break;
                    }
                }
            } else {
                if (fla.selected)
                    selected = true;
            }

            if (!selected) {
                visibleKeys.add(key);
            }
            else
                highlightedKeys.add(key);

            // Every key is mapped, visible or not. A duplicate key overwrites the earlier option,
            // so both list entries bind the later one.
            itemsByKey.put(key, fla);
        }
        drawableCache = new HashMap();
    }

    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.map_hotels_filters_full_screen_item, parent, false);
        return new FilterViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        String key = (String) visibleKeys.get(position);
        FilterOption fla = (FilterOption) itemsByKey.get(key);

        // The margin is in pixels: 40 when layoutMode is 0 and 60 for any other mode. With
        // topCount 2, positions 0 and 1 get it.
        if (position < topCount) {
            int margin = layoutMode == 0 ? 40 : 60;
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayoutParams.setMargins(0, margin, 0, 0);
            holder.container.setLayoutParams(linearLayoutParams);
        }

        Drawable drawable = fla.loadImage(holder.icon, drawableCache);
        // When loadImage returns null, the key decides the fallback: the walking icon for the one
        // special key and the launcher icon for every other key.
        if (drawable != null)
            holder.icon.setImageDrawable(drawable);
        else
            if (fla.key.equals("userThisDayComments"))
                holder.icon.setImageResource(R.drawable.walking_man_128_orange);
            else
                holder.icon.setImageResource(R.drawable.ic_launcher_any);

        holder.title.setText(fla.label);

        RouteClickListener listener = new RouteClickListener(holder, fla);
        holder.container.setOnClickListener(listener);
    }

    @Override
    public int getItemCount() {
        return visibleKeys.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
