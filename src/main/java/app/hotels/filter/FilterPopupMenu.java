/*
 * Builds and shows a dropdown of FilterItem rows in a PopupWindow placed at a tapped anchor. The
 * constructor reads the display metrics, inflates the menu layout and binds the title and buttons.
 * Callers fill items and call showAtAnchor, which sizes the popup from the measured title, label
 * and icon widths and keeps it within the screen. It then attaches a FilterItemAdapter and a
 * PopupItemClickListener and shows the popup. Row taps reach the listener field only through that
 * click listener, so taps do nothing while listener is null.
 */
package app.hotels.filter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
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

import com.cyrotia.audioguide.london.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class FilterPopupMenu {

    public Context context;

    public int screenWidth, screenHeight;
    public float density;

    public WindowManager windowManager;
    public LayoutInflater inflater;
    public PopupWindow popup;
    public View contentView;
    public ListView listView;
    public FilterItemAdapter adapter;
    public ItemSelectListener listener;

    public TextView titleView;
    public ImageView selectAllButton, okButton, clearButton;

    public String title;
    public ArrayList<FilterItem> items;
    /**
     * Starts at 300 and is replaced by the measured width on each showAtAnchor call that gets past
     * the empty check.
     */
    public int popupWidth = 300;

    /**
     * These are passed to TextView.setTextSize as sp, and multiplied by density to measure text
     * with Paint in pixels.
     */
    public float titleTextSize = 16, itemTextSize = 15;

    /**
     * 0 picks the blue translucent background in showAtAnchor and any other value the light gray
     * one; the constructor sets it to 0.
     */
    public int theme = 0;

    public FilterPopupMenu(Context context, String title, int fontStep) {
        // Any positive fontStep raises both sizes by 2, so 16/15 becomes 18/17.
        if(fontStep > 0){
            titleTextSize = 18;
            itemTextSize = 17;
        }
        theme = 0;
        this.title = title;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        this.density = metrics.density;
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        this.items = new ArrayList<>();
        this.popup = new PopupWindow(context);

        // The layout is inflated without a parent. bindViews runs after title and the text sizes
        // are set because it copies both into the title view.
        View content = inflater.inflate(R.layout.map_hotels_filters_sub_popup_menu, null);
        bindViews(content);
    }

    /**
     * This also makes the view the popup's content, so calling it again with another view replaces
     * what the popup shows.
     */
    public final void bindViews(View view) {
        this.contentView = view;
        listView = (ListView) view.findViewById(R.id.items);
        titleView = (TextView) view.findViewById(R.id.menu_title);
        selectAllButton = (ImageView) view.findViewById(R.id.menu_select_all_button);
        okButton = (ImageView) view.findViewById(R.id.menu_ok_button);
        clearButton = (ImageView) view.findViewById(R.id.clearSubFilterButton);
        titleView.setText(title);
        titleView.setTextSize(titleTextSize);
        popup.setContentView(contentView);
    }

    public interface ItemSelectListener {
        void onItemSelected(FilterItem item);
    }

    public final void showAtAnchor(View anchorView, Rect anchorRect) {
        // Nothing is shown for an empty list; the height estimate below reads getItem(0) and needs
        // at least one item.
        if (items.size() == 0)
            return;
        if (anchorView != null) {
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);

            // The popup's y position starts at the anchor rectangle's bottom, so it opens just
            // below the tapped row, and is raised further down if it would run off the screen.
            int popupHeight = anchorRect.bottom;
            // This centres the popup on the anchor using the current popupWidth: 300 on the first
            // call, otherwise the width from the previous call.
            int popupAlignmentX = (anchorRect.right + anchorRect.left) / 2 - popupWidth / 2;

            Paint paint = new Paint();
            paint.setTextSize(titleTextSize * density);
            float titleW = paint.measureText(titleView.getText().toString());
            float clrW = 50 * density;
            // The title row needs 40 dp of padding, the title's text width, two 50 dp button slots
            // and 20 dp more; at density 2 with a 200 px title, that is 80 + 200 + 100 + 100 + 40
            // = 520.
            int calcTitleW = (int) (40 * density + titleW + clrW + clrW + density * 20);

            paint = new Paint();
            paint.setTextSize(itemTextSize * density);
            int largestIcon = 0, largestTextW = 0;
            for (int i = 0; i < items.size(); i++) {
                int w = items.get(i).size;
                if (w > largestIcon)
                    largestIcon = w;
                int tW = (int) paint.measureText(items.get(i).label);
                if (tW > largestTextW)
                    largestTextW = tW;
            }

            // A row needs 60 dp for the check mark plus the largest icon size and the widest
            // label, which may come from different items; at density 2 with icon 96 and label 300,
            // that is 120 + 396 = 516.
            int checkImgW = (int) (60 * density),
                maxTextW = largestIcon + largestTextW,
                calcItemsW = checkImgW + maxTextW;

            // A title more than three times wider than the rows counts at 70%. The wider of the
            // title and rows wins, capped at 85% of the screen. With 520 and 516 on a 1080 px
            // screen, the width is 520.
            int result = calcTitleW > (calcItemsW * 3) ? (int)(calcTitleW * 0.7f) : calcTitleW;
            float maxAllowedWidth = screenWidth * 0.85f;
            int maxCalcW = Math.max(calcItemsW, result);
            if(maxCalcW > maxAllowedWidth)
                maxCalcW = (int)maxAllowedWidth;

            popupWidth = maxCalcW;

            popup.setWidth(popupWidth);
            popup.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            popup.setAnimationStyle(android.R.style.Animation_Translucent);
            // The background is set on every show, so a change to theme takes effect the next time
            // the popup appears.
            if (theme == 0) {
                popup.setBackgroundDrawable(context.getResources().getDrawable(R.color.color_blue_popup_menu_transparent_2));
            } else {
                popup.setBackgroundDrawable(context.getResources().getDrawable(R.color.color_light_gray_3_transparent));
            }


            adapter = new FilterItemAdapter(context, items);
            listView.setAdapter(adapter);
            // A new click listener is attached on each show; it reads listener at tap time, so
            // setting listener later still works.
            listView.setOnItemClickListener(new PopupItemClickListener(this));

            // Every row is taken to be as tall as the first item's size, plus three more rows for
            // the title and buttons. For example, size 96 with 10 items gives 960 + 288 = 1248 px.
            int entirePopupHeight = adapter.getItem(0).size * items.size();
            entirePopupHeight += adapter.getItem(0).size * 3;

            // move the popup up so that it stays within the screen
            if (entirePopupHeight >= screenHeight) {
                // If even the estimate fills the screen, the popup goes to the very top.
                popupHeight = 0;
            } else {
                int calcP = entirePopupHeight + popupHeight;

                if (calcP > screenHeight) {
                    // Otherwise the popup is raised by the overflow. For example, an anchor bottom
                    // of 900 on a 1920 px screen gives 900 + 1248 = 2148, which is 228 over, so y
                    // becomes 672.
                    int over = calcP - screenHeight;
                    popupHeight -= over;
                }
            }
            // With NO_GRAVITY, x and y are offsets from the window's top-left corner, matching the
            // screen coordinates of anchorRect.
            popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, popupAlignmentX, popupHeight);
        }
    }

    /**
     * Keeps a row's child views in the row's tag so that recycled rows skip findViewById.
     */
    public final static class ViewHolder {
        public RelativeLayout itemLayout;
        public RelativeLayout auxiliaryLayout;
        public ImageView iconView;
        public ImageView checkView;
        public TextView labelView;
    }

    public final class FilterItemAdapter
            extends ArrayAdapter<FilterItem> {

        /**
         * All rows of one adapter share this cache, and loadImage reads it by image file name;
         * showAtAnchor creates a new adapter each time, so each showing starts with an empty
         * cache.
         */
        public HashMap cache = new HashMap();

        public FilterItemAdapter(Context context, List<FilterItem> items) {
            super(context, 0, items);
        }

        @Override
        public final View getView(int index, View view, ViewGroup group) {
            ViewHolder holder;

            FilterItem el = getItem(index);

            // A null view means a new row must be inflated and its holder stored; otherwise the
            // holder stored earlier is reused.
            if (view == null) {
                view = inflater.inflate(R.layout.map_hotels_filters_sub_popup_menu_item, null);
                holder = new ViewHolder();
                holder.itemLayout = (RelativeLayout) view.findViewById(R.id.item);
                holder.auxiliaryLayout = (RelativeLayout) view.findViewById(R.id.auxillRL);
                holder.iconView = (ImageView) view.findViewById(R.id.icon);
                holder.labelView = (TextView) view.findViewById(R.id.title);
                holder.checkView = (ImageView) view.findViewById(R.id.filter_check);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // A positive color is treated as a colour resource id for the row background; 0 falls
            // back to the default blue.
            if (el.color > 0) {
                holder.itemLayout.setBackgroundResource(el.color);
            } else {
                holder.itemLayout.setBackgroundResource(R.color.color_blue_popup_menu_transparent_2);
            }
            // The check is hidden first because a recycled row may still show the check of the
            // item it held before.
            holder.checkView.setVisibility(View.GONE);
            if (el.selected) {
                holder.checkView.setVisibility(View.VISIBLE);
            }

            holder.labelView.setText(el.label);
            holder.labelView.setTextSize(itemTextSize);
            Drawable img = el.loadImage(holder.iconView, cache);
            if (img != null) {
                holder.iconView.setImageDrawable(img);
            } else {
                // When loadImage finds no image, the row shows a fixed fallback icon instead of
                // keeping a recycled one.
                holder.iconView.setImageResource(R.drawable.info_512_orange);
            }
            // The icon and its container are both made el.size pixels square, the same size that
            // showAtAnchor uses in its width and height estimates.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(el.size, el.size);
            holder.auxiliaryLayout.setLayoutParams(layoutParams);
            android.view.ViewGroup.MarginLayoutParams margins = (android.view.ViewGroup.MarginLayoutParams) holder.iconView.getLayoutParams();
            margins.width = el.size;
            margins.height = el.size;

            holder.iconView.setLayoutParams(margins);
            return view;
        }
    }
}
