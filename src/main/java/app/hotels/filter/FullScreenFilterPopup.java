/*
 * Holds a full-screen PopupWindow that lists FilterOption rows with square check boxes, a
 * select-all button and an OK card. The constructor reads the display metrics, creates an empty
 * items list, inflates the layout and binds the list and buttons. adapter and listener start null
 * here. FullScreenItemClickListener toggles options and then refreshes the adapter through the
 * activity's popup. FullScreenItemAdapter draws each row from its option's label, selected flag
 * and node image.
 */
package app.hotels.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.cyrotia.audioguide.london.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class FullScreenFilterPopup {

    public Context context;

    public int screenWidth, screenHeight;
    public float density;

    public WindowManager windowManager;
    public LayoutInflater inflater;
    public PopupWindow popup;
    public View root;
    public ListView listView;
    public FullScreenItemAdapter adapter;
    public Listener listener;

    public ImageView selectAllButton;
    public RelativeLayout selectAllLayout;
    public CardView okCard;

    public ArrayList<FilterOption> items;
    public int topOffset = 0;
    public int limit;

    public FullScreenFilterPopup(Context context, int limit) {
        this.limit = limit;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        this.density = metrics.density;
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        this.items = new ArrayList();
        this.popup = new PopupWindow(context);

        // The layout is inflated without a parent, then set as the popup's content so the popup
        // shows it once it is displayed.
        root = inflater.inflate(R.layout.map_hotels_filters_full_screen_sub, null);

        listView = (ListView) root.findViewById(R.id.items);
        selectAllButton = (ImageView) root.findViewById(R.id.menu_select_all_button);
        selectAllLayout = (RelativeLayout) root.findViewById(R.id.menu_select_all_button_RL);
        okCard = (CardView) root.findViewById(R.id.menu_ok_button);
        popup.setContentView(root);
    }

    /**
     * Keeps a row's icon, label and check box in the row's tag so that recycled rows skip
     * findViewById.
     */
    public final static class ItemViewHolder {
        public ImageView icon;
        public TextView label;
        public ImageView checkBox;
    }

    /**
     * Declares no methods; FullScreenItemClickListener casts the stored object to
     * RouteHotelCallback to reach the activity and the hotel items.
     */
    public interface Listener {
    }

    public final class FullScreenItemAdapter
            extends ArrayAdapter<FilterOption> {

        /**
         * All rows of one adapter share this cache, and loadImage reads it by image file name, so
         * an image repeated across rows is loaded once.
         */
        public HashMap cache = new HashMap();

        public FullScreenItemAdapter(Context ctx, List<FilterOption> items) {
            super(ctx, 0, items);
        }

        @Override
        public final View getView(int position, View view, ViewGroup group) {
            ItemViewHolder holder;
            FilterOption item = getItem(position);
            if (view == null) {
                view = inflater.inflate(R.layout.map_hotels_filters_full_screen_sub_item, null);
                holder = new ItemViewHolder();
                RelativeLayout item_selected_layout = (RelativeLayout) view.findViewById(R.id.item);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.label = (TextView) view.findViewById(R.id.title);
                // The check box id comes from the chatkit library's resource class, not from the
                // app's own R, so the row layout must use that id.
                holder.checkBox = (ImageView) view.findViewById(com.stfalcon.chatkit.R.id.checkbox);
                view.setTag(holder);
            } else {
                holder = (ItemViewHolder) view.getTag();
            }

            // The filled square marks a selected option and the plain square an unselected one;
            // both branches set a background, so recycled rows never keep an old state.
            if (item.selected) {
                holder.checkBox.setBackgroundResource(R.drawable.ic_background_square_2);
            } else {
                holder.checkBox.setBackgroundResource(R.drawable.ic_background_square);
            }
            holder.label.setText(item.label);
            Drawable img = item.loadImage(holder.icon, cache);
            // Only a found image replaces the icon; when loadImage returns null, the icon view
            // keeps whatever it already shows.
            if (img != null) {
                holder.icon.setImageDrawable(img);
            }
            return view;
        }
    }
}
