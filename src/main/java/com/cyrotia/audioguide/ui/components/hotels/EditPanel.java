/*
 * Shows and renames either one of the user's favorite points or a point of the route being edited,
 * and offers a pop-up menu behind a dimming blackout layer. showUserPoi and showRoutePoint record
 * the target in the shared AppData singleton and fill both the label and the input field.
 * setEditMode swaps the label and menu button for the input field and tick, and shows or hides the
 * keyboard. The tick reads AppData to pick which target to rename, saves it through
 * FavoritesHelper, then asks the hosting FastMapActivity to reload its markers, so the panel must
 * live inside that activity.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.poi.PoiItem;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.mtg.model.mobile.favorites.Point;

import java.util.HashMap;

public class EditPanel extends LinearLayout {

    /**
     * Read-only title; setEditMode keeps exactly one of editTextView and editText visible.
     */
    public TextView editTextView;
    public EditText editText;
    public ImageButton menuButton;
    public ImageButton menuTick;

    public LinearLayout menuLayout;
    /**
     * Full-area layer shown together with the menu; tapping it closes the menu.
     */
    public LinearLayout blackout;

    public EditPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // allocated but never kept
        new HashMap<>();

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.edit_panel, this);

        // In the layout editor preview the lookups and listeners are skipped, so every field here
        // stays null.
        if (this.isInEditMode()) return;

        blackout = (LinearLayout)findViewById(R.id.blackout);
        blackout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
            }
        });

        editText = (EditText)findViewById(R.id.editPanelEditText);
        editTextView = (TextView)findViewById(R.id.editPanelEditTextView);

        menuLayout = (LinearLayout)findViewById(R.id.menuLayout);

        menuButton = (ImageButton)findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu button toggles: an open menu closes, a closed one opens together with
                // the blackout.
                if (menuLayout.getVisibility() == VISIBLE) {
                    hideMenu();
                }
                else {
                    blackout.setVisibility(VISIBLE);

                    menuLayout.setVisibility(VISIBLE);
                }
            }
        });

        menuTick = (ImageButton)findViewById(R.id.menuTick);
        menuTick.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edited POI is looked up again among the favorites by its id; if it is no
                // longer a favorite, pi is null and the route-point branch runs instead. Markers
                // are reloaded after either branch, even when nothing was renamed.
                PoiItem editedUserPoi = AppData.getInstance().getEditedUserPoi();
                String id = editedUserPoi != null ? editedUserPoi.getId() : null;
                PoiItem pi = editedUserPoi != null ? FavoritesHelper.getUserFavorite(id) : null;
                if (pi != null) {
                    // Blank input such as "   " becomes the default label; non-blank input is
                    // stored as typed, untrimmed.
                    if (editText.getText().toString().trim().isEmpty()) {
                        pi.poi.setTitle(getResources().getString(R.string.user_poi_default_label));
                    }
                    else {
                        pi.poi.setTitle(editText.getText() + "");
                    }
                    editTextView.setText(pi.getTitle());
                    FavoritesHelper.saveFavoritePoi(pi);
                    // AppData is given the copy re-read from favorites after the save, not the
                    // object that was edited.
                    AppData.getInstance().setEditedUserPoi(FavoritesHelper.getUserFavorite(id));
                    setEditMode(false);
                    // The renamed POI is offered as base point only while no distance POI is set.
                    if (AppData.getInstance().getDistancePoi() == null) {
                        ((FastMapActivity)getContext()).confirmBasePoint(pi);
                    }
                }
                else {
                    // The point is renamed in place, so the whole edited route that contains it is
                    // written back.
                    Point p = AppData.getInstance().getEditedRoutePoint();
                    if (p != null) {
                        if (editText.getText().toString().trim().isEmpty()) {
                            p.setName(getResources().getString(R.string.user_poi_default_label));
                        }
                        else {
                            p.setName(editText.getText() + "");
                        }
                        editTextView.setText(p.getName());
                        FavoritesHelper.addFavoriteRoute(AppData.getInstance().getEditedUserRoute());
                        setEditMode(false);
                    }
                }

                ((FastMapActivity) getContext()).reloadMarkers();
            }
        });
    }

    public final void hideMenu() {
        blackout.setVisibility(GONE);
        menuLayout.setVisibility(GONE);
    }

    /**
     * Each item is inflated without a parent and appended to the end of menuLayout, so items
     * appear in call order.
     */
    public final void addMenuItem(int imageResId, int labelResId, OnClickListener onClickListener) {
        LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.poi_edit_panel_menu_item, null);

        ImageView image = (ImageView)view.findViewById(R.id.image);
        TextView text = (TextView)view.findViewById(R.id.text);
        text.setText(labelResId);

        image.setImageResource(imageResId);

        view.setOnClickListener(onClickListener);

        menuLayout.addView(view);
    }

    public final void clearMenuItems() {
        menuLayout.removeAllViews();
    }

    /**
     * Resets both edited targets in AppData, so a later tick finds nothing to rename until a show
     * method runs.
     */
    public final void clearEditedPoint() {
        AppData.getInstance().setEditedRoutePoint(null);
        AppData.getInstance().setEditedUserPoi(null);

        this.setVisibility(GONE);
    }

    public void setEditMode(boolean editMode) {
        editText.setVisibility(editMode ? VISIBLE : GONE);
        editTextView.setVisibility(editMode ? GONE : VISIBLE);
        menuButton.setVisibility(editMode ? GONE : VISIBLE);
        menuTick.setVisibility(editMode ? VISIBLE : GONE);

        if (editMode) {
            // The default label is removed so typing starts from an empty field; submitting blank
            // restores it.
            if (editText.getText().toString().equals(getResources().getString(R.string.user_poi_default_label))) {
                editText.setText("");
            }
            editText.setFocusable(true);
            editText.requestFocusFromTouch();
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
        }
        else {
            // The keyboard is dismissed through the input field's window token.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Clears the edited user POI so the tick falls through to the route-point branch; a null point
     * leaves all state untouched.
     */
    public final void showRoutePoint(Point p) {
        if (p == null) return;

        AppData.getInstance().setEditedUserPoi(null);
        AppData.getInstance().setEditedRoutePoint(p);

        editText.setText(p.getName());
        editTextView.setText(p.getName());

        this.setVisibility(VISIBLE);
    }

    /**
     * The edited route point is left as it was; the tick still prefers this POI while it remains a
     * favorite.
     */
    public final void showUserPoi(PoiItem pi) {
        if (pi == null) return;

        AppData.getInstance().setEditedUserPoi(pi);

        editText.setText(pi.getTitle());
        editTextView.setText(pi.getTitle());

        this.setVisibility(VISIBLE);
    }

}
