/*
 * Builds and shows a popup window holding a grid of menu rows, each with an optional icon and a
 * title. The constructor inflates the given layout, reads screen density and width, and sizes the
 * title and hide button by size level. Callers then add items, which are scaled by density. Next,
 * showAtAnchor or showAtBottom measures the widest icon and title to set the popup width,
 * configures the window, attaches a fresh MenuItemAdapter over the items list and shows it. Row
 * clicks go to itemClickListener. On dismiss, the anchor icon is reset.
 */
package app.hotels.filter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.compat.ColorHelper;
import com.cyrotia.audioguide.london.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ToolbarPopupMenu {

    /**
     * Stores MenuItemData in the order added; adapters and click handlers index this same list by
     * position.
     */
    public ArrayList items;
    public PopupWindow popupWindow;
    public GridView gridView;
    /**
     * The 240 default is replaced with a computed width by each show call before the window is
     * configured.
     */
    public int popupWidth;
    /**
     * Text size in scaled units for titles; it is changed by size level and may drop to 13 during
     * a show call, and every row reads the current value.
     */
    public float textSize;
    public int maxLines;
    /**
     * Selects which of the two menu-icon drawables the anchor gets back on dismiss.
     */
    public boolean defaultIconTheme;
    public final LayoutInflater inflater;
    public final ImageView anchorIcon;
    /**
     * When false, dismissing leaves the anchor icon as it is.
     */
    public boolean restoreIconOnDismiss;
    public MenuItemAdapter adapter;
    public OnMenuItemClickListener itemClickListener;
    public TextView titleView;
    /**
     * Multiplier from density-independent values to pixels, used for every size this class
     * computes.
     */
    public final float density;
    public final int screenWidth;
    public final Context context;
    public int sizeLevel;
    public RelativeLayout titleLayout;
    public ImageView hideButton;
    public View contentView;
    /**
     * White by default, dark for the grey layout; it applies to every row's title.
     */
    public int textColor;

    public ToolbarPopupMenu(Context context, int sizeLevel, boolean hideTitle, int layoutId, ImageView iconView) {
        this.popupWidth = 240;
        this.textSize = 15.0f;
        this.maxLines = 1;
        // The zero default is immediately overwritten by the sizeLevel argument.
        this.sizeLevel = 0;
        this.textColor = Color.rgb(255, 255, 255);
        this.sizeLevel = sizeLevel;
        this.anchorIcon = iconView;
        this.context = context;
        // These strings are the values of the platform's layout-inflater and window service names.
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        WindowManager wm = (WindowManager) context.getSystemService("window");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        this.density = displayMetrics.density;
        this.screenWidth = displayMetrics.widthPixels;
        this.items = new ArrayList();
        this.popupWindow = new PopupWindow(context);
        this.restoreIconOnDismiss = true;
        this.defaultIconTheme = true;
        // Resets the anchor's tag and image whenever the popup closes, by any route, provided an
        // anchor was given and restoring is enabled.
        this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public final void onDismiss() {
                if (ToolbarPopupMenu.this.anchorIcon != null && ToolbarPopupMenu.this.restoreIconOnDismiss) {
                    ToolbarPopupMenu.this.anchorIcon.setTag("menu_icon");
                    if (ToolbarPopupMenu.this.defaultIconTheme) {
                        ToolbarPopupMenu.this.anchorIcon.setImageResource(R.drawable.menu_icon);
                    } else {
                        ToolbarPopupMenu.this.anchorIcon.setImageResource(R.drawable.menu_icon_white_p);
                    }
                }
            }
        });
        // Inflated without a parent; the layout must contain the items grid, title, hide button
        // and title layout ids, because the title view and hide button are used just below.
        this.contentView = this.inflater.inflate(layoutId, (ViewGroup) null);
        this.gridView = (GridView) this.contentView.findViewById(R.id.items);
        this.titleView = (TextView) this.contentView.findViewById(R.id.settingsTitle);
        this.hideButton = (ImageView) this.contentView.findViewById(R.id.hideSettingsButton);
        this.titleLayout = (RelativeLayout) this.contentView.findViewById(R.id.settingsTitleLayout);
        this.popupWindow.setContentView(this.contentView);
        if (layoutId == R.layout.layout_toolbar_grey_popup_menu) {
            this.textColor = Color.rgb(9, 18, 58);
        }
        // The hide button's side is 30 at level 0, 40 at level 1 and 50 at level 2; other levels
        // keep 30 and 15f text. For example, level 1 at density 2 gives an 80-pixel square.
        int size = 30;
        if (sizeLevel == 1) {
            this.textSize = 19.0f;
            size = 40;
        } else if (sizeLevel == 2) {
            this.textSize = 21.0f;
            size = 50;
        }
        this.titleView.setTextSize(this.textSize);
        ViewGroup.MarginLayoutParams qpars = (ViewGroup.MarginLayoutParams) this.hideButton.getLayoutParams();
        qpars.width = qpars.height = (int) (((float) size) * this.density);
        // Only the smallest level gets the extra right margin and the title spacing.
        if (sizeLevel == 0) {
            qpars.rightMargin = (int) (5.0f * this.density);
            ((ViewGroup.MarginLayoutParams) this.titleLayout.getLayoutParams()).bottomMargin = (int) (10.0f * this.density);
        }
        if (hideTitle) {
            // 8 is View.GONE, so the title row takes no space.
            this.titleLayout.setVisibility(8);
        }
    }

    /**
     * Looks up the title text from the resource id passed as iconId, then hands the remaining four
     * values positionally to addDrawableItem's iconId, width, height and bgColor parameters.
     */
    public final MenuItemData addStringItem(int order, int iconId, int width, int height, int bgColor, int textColor) {
        return addDrawableItem(order, this.context.getString(iconId), width, height, bgColor, textColor);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public final MenuItemData addDrawableItem(int order, String title, int iconId, int width, int height, int bgColor) {
        return addItem(order, title, this.context.getResources().getDrawable(iconId), width, height, bgColor);
    }

    /**
     * Items are appended in call order; order is not used for sorting, only as the key for
     * setItemIcon.
     */
    public final MenuItemData addItem(int order, String title, Drawable icon, int width, int height, int bgColor) {
        MenuItemData menuItem = new MenuItemData();
        menuItem.order = order;
        menuItem.title = title;
        menuItem.icon = icon;
        // Width and height arrive in density-independent units; for example, 24 at density 2
        // becomes 48 pixels.
        menuItem.width = (int) (((float) width) * this.density);
        menuItem.height = (int) (((float) height) * this.density);
        // bgColor is kept in the gravity field, and the adapter uses any positive value there as a
        // background resource id.
        menuItem.gravity = bgColor;
        // Icon padding grows 4 units per size level from 14; for example, level 2 at density 3
        // gives 22 × 3 = 66 pixels.
        menuItem.padding = (int) (((float) ((this.sizeLevel * 4) + 14)) * this.density);
        this.items.add(menuItem);
        return menuItem;
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public final void setItemIcon(int order, int iconId) {
        Iterator it = this.items.iterator();
        while (it.hasNext()) {
            MenuItemData mi = (MenuItemData) it.next();
            if (mi.order == order) {
                mi.icon = this.context.getResources().getDrawable(iconId);
                return;
            }
        }
    }

    public final void showAtAnchor(View anchorView, int titleStyle, int textStyle, int resourceBg) {
        // Both show methods refuse to run with an empty item list or no anchor.
        if (this.items.size() == 0 || anchorView == null) {
            throw new IllegalStateException("No items to display");
        }
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchorView.getWidth(), location[1] + anchorView.getHeight());
        this.contentView.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
        this.contentView.measure(-2, -2);
        // Aims to center the popup horizontally under the anchor, with its top at the anchor's
        // bottom edge.
        int xPos = anchorRect.centerX() - (this.popupWindow.getWidth() / 2);
        int yPos = anchorRect.bottom;
        int maxIconWidth = 0;
        int maxTextWidth = 0;
        Paint tmpPaint = new Paint();
        // Titles are measured at textSize times density, which approximates the pixel size the
        // rows will use.
        tmpPaint.setTextSize(this.textSize * this.density);
        for (int lp = 0; lp < this.items.size(); lp++) {
            if (((MenuItemData) this.items.get(lp)).width > maxIconWidth) {
                maxIconWidth = ((MenuItemData) this.items.get(lp)).width;
            }
            int textWidth = (int) tmpPaint.measureText(((MenuItemData) this.items.get(lp)).title);
            if (textWidth > maxTextWidth) {
                maxTextWidth = textWidth;
            }
        }
        // Title style 0 adds 54 units of room to the widest title, and other styles widen it by
        // half. For example, a 200-pixel title at density 2 gives 308 in style 0 and 300
        // otherwise.
        int textWidth2 = titleStyle == 0 ? maxTextWidth + ((int) (this.density * 54.0f)) : (int) (((float) maxTextWidth) * 1.5f);
        // Only style 0 with text style 1 is capped at 70% of screen width; when capped, rows allow
        // 3 lines at 13. For example, a 1080-pixel screen caps at 756. Because the smaller text
        // size is kept in the field, it also carries into later shows.
        if (titleStyle == 0 && textStyle == 1) {
            int maxAllowedWidth = (int) (((float) this.screenWidth) * 0.7f);
            if (((float) maxAllowedWidth) < ((float) textWidth2)) {
                textWidth2 = maxAllowedWidth;
                this.maxLines = 3;
                this.textSize = 13.0f;
            }
        }
        // The popup fits the widest icon beside the widest title allowance.
        this.popupWidth = maxIconWidth + ((int) (((float) textWidth2) * 1.0f));
        configureWindow(resourceBg);
        // A new adapter is built for every show, over the live items list.
        this.adapter = new MenuItemAdapter(this.context, this.items);
        this.gridView.setAdapter(this.adapter);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
                if (ToolbarPopupMenu.this.itemClickListener != null) {
                    ToolbarPopupMenu.this.itemClickListener.onMenuItemClick((MenuItemData) ToolbarPopupMenu.this.items.get(postion), view);
                }
            }
        });
        // Gravity 0 means no gravity, so xPos and yPos are taken as plain window coordinates.
        this.popupWindow.showAtLocation(anchorView, 0, xPos, yPos);
    }

    /**
     * Like showAtAnchor, but pinned to the left edge with a white background, and raised so that
     * its bottom sits near the anchor's bottom.
     */
    public final void showAtBottom(View anchorView, int titleStyle, int textStyle) {
        if (this.items.size() == 0 || anchorView == null) {
            throw new IllegalStateException("No items to display");
        }
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchorView.getWidth(), location[1] + anchorView.getHeight());
        this.contentView.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
        this.contentView.measure(-2, -2);
        int yPos = anchorRect.bottom;
        int maxIconWidth = 0;
        int maxTextWidth = 0;
        Paint tmpPaint = new Paint();
        tmpPaint.setTextSize(this.textSize * this.density);
        for (int lp = 0; lp < this.items.size(); lp++) {
            if (((MenuItemData) this.items.get(lp)).width > maxIconWidth) {
                maxIconWidth = ((MenuItemData) this.items.get(lp)).width;
            }
            int textWidth = (int) tmpPaint.measureText(((MenuItemData) this.items.get(lp)).title);
            if (textWidth > maxTextWidth) {
                maxTextWidth = textWidth;
            }
        }
        int textWidth2 = titleStyle == 0 ? maxTextWidth + ((int) (this.density * 54.0f)) : (int) (((float) maxTextWidth) * 1.5f);
        if (titleStyle == 0 && textStyle == 1) {
            int maxAllowedWidth = (int) (((float) this.screenWidth) * 0.7f);
            if (((float) maxAllowedWidth) < ((float) textWidth2)) {
                textWidth2 = maxAllowedWidth;
                this.maxLines = 3;
                this.textSize = 13.0f;
            }
        }
        this.popupWidth = maxIconWidth + ((int) (((float) textWidth2) * 1.0f));
        // The background is always white here, unlike showAtAnchor, which takes it as a parameter.
        configureWindow(R.color.color_white_true);
        this.adapter = new MenuItemAdapter(this.context, this.items);
        this.gridView.setAdapter(this.adapter);
        this.gridView.setOnItemClickListener(new MenuItemClickListener(this));
        // Total height is estimated from the first item's scaled height times the count, so items
        // are expected to share one height.
        int actualHeight = ((MenuItemData) this.items.get(0)).height * this.items.size();
        // The popup is lifted by the item heights, by 1.5 units for title style 2, and by 1 unit
        // per item. For example, bottom 1800, four 100-pixel items, density 2 and style 0 give
        // 1800 − 400 − 0 − 8 = 1392.
        this.popupWindow.showAtLocation(anchorView, 0, 0, (yPos - actualHeight) - (titleStyle == 2 ? (int) (this.density * 1.5f) : 0) - ((int) (this.density * ((float) this.items.size()))));
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public final void configureWindow(int resourceBg) {
        this.popupWindow.setWidth(this.popupWidth);
        this.popupWindow.setHeight(-2);
        this.popupWindow.setTouchable(true);
        this.popupWindow.setFocusable(true);
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setAnimationStyle(android.R.style.Animation_Translucent);
        this.popupWindow.setBackgroundDrawable(this.context.getResources().getDrawable(resourceBg));
    }

    public interface OnMenuItemClickListener {
        /**
         * Receives the tapped item and its row view; the handlers here ignore the returned
         * boolean.
         */
        boolean onMenuItemClick(MenuItemData menuItemData, View view);
    }

    /**
     * Caches one row's views in the row's tag so recycled rows skip the lookups.
     */
    public static final class ViewHolder {
        public TextView titleView;
        public ImageView iconView;
        public LinearLayout itemLayout;
    }

    public final class MenuItemAdapter extends ArrayAdapter<MenuItemData> {
        public MenuItemAdapter(Context context, List<MenuItemData> menuItems) {
            super(context, 0, menuItems);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup arg2) {
            View cView = convertView;
            ViewHolder viewHolder;
            if (cView == null) {
                cView = ToolbarPopupMenu.this.inflater.inflate(R.layout.map_hotels_popup_menu_item, (ViewGroup) null);
                viewHolder = new ViewHolder();
                viewHolder.itemLayout = (LinearLayout) cView.findViewById(R.id.item);
                viewHolder.iconView = (ImageView) cView.findViewById(R.id.icon);
                viewHolder.titleView = (TextView) cView.findViewById(R.id.title);
                cView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) cView.getTag();
            }
            final MenuItemData item = (MenuItemData) getItem(position);
            // A positive gravity value is a background resource; anything else gives a transparent
            // row.
            if (item.gravity > 0) {
                viewHolder.itemLayout.setBackgroundResource(item.gravity);
            } else {
                viewHolder.itemLayout.setBackgroundResource(R.color.color_white_transparent);
            }
            if (item.icon != null) {
                ViewGroup.MarginLayoutParams qpars = (ViewGroup.MarginLayoutParams) viewHolder.iconView.getLayoutParams();
                // Sizes of zero or less keep whatever size the row layout defines.
                if (item.width > 0) {
                    qpars.width = item.width;
                }
                if (item.height > 0) {
                    qpars.height = item.height;
                }
                viewHolder.iconView.setImageDrawable(item.icon);
                int paddingSize = item.padding;
                viewHolder.iconView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
                viewHolder.iconView.setVisibility(0);
                // A textColor of 0 tints the icon light gray, and a positive value multiplies it
                // by that color resource; negative values set no filter here.
                if (item.textColor == 0) {
                    viewHolder.iconView.setColorFilter(ColorHelper.getColor(ToolbarPopupMenu.this.context, R.color.color_light_gray), PorterDuff.Mode.SRC_IN);
                } else if (item.textColor > 0) {
                    viewHolder.iconView.setColorFilter(ColorHelper.getColor(ToolbarPopupMenu.this.context, item.textColor), PorterDuff.Mode.MULTIPLY);
                }
            } else {
                // 8 is View.GONE, so rows without an icon show only their title.
                viewHolder.iconView.setVisibility(8);
            }
            // Size, line limit and color come from the menu, so a shrink made during a show
            // applies to every row.
            viewHolder.titleView.setTextSize(ToolbarPopupMenu.this.textSize);
            viewHolder.titleView.setMaxLines(ToolbarPopupMenu.this.maxLines);
            viewHolder.titleView.setText(item.title);
            viewHolder.titleView.setTextColor(ToolbarPopupMenu.this.textColor);
            return cView;
        }
    }

}
