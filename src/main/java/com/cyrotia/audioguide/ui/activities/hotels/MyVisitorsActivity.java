/*
 * Lists saved visitors, lets the user select them, and registers the selection as a visit tied to
 * a footprint QR. The edit_mode_key extra decides whether the select-all row and register card are
 * shown. Tapping a visitor opens VisitorEditActivity in either mode. Registration reads the
 * selection from the checked flags of FootprintHelper's visitors and takes QR data that is already
 * stored, or obtains it through HotelInfoQRScanActivity with request code 111. It then records a
 * VisitInfo and clears the stored QR. The adapter is rebuilt whenever the selection or the
 * visitors may have changed.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.cyrotia.audioguide.data.footprint.FootprintHelper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.cyrotia.model.VisitInfo;
import com.cyrotia.model.Visitor;

import app.ui.adapter.VisitorAdapter;
import app.callbacks.IconProvider;
import app.callbacks.VisitorActionListener;
import app.state.AppState;
import util.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class MyVisitorsActivity extends AGActionBarActivity implements IconProvider, ViewTextCallback, VisitorActionListener {

    public RecyclerView visitorsRecyclerView;
    public CardView registerCard;

    public RelativeLayout checkboxLayout;
    public ImageView checkboxImage;
    public FloatingActionButton addVisitorButton;

    public String activityTitle = null;
    /**
     * Read from edit_mode_key; stays false when the extra or the whole bundle is absent, which
     * puts the screen in selection mode.
     */
    public boolean editMode;
    /**
     * Mirrors the select-all checkbox image; written only by updateSelectAllCheckbox and
     * onClickSelectDeselectAll.
     */
    public boolean allSelected = false;


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isReady = false;
        isPaused = false;
        setContentView(R.layout.my_visitors_activity);

        displayMetrics = this.getResources().getDisplayMetrics();

        // Get current node options
        Bundle b = getIntent().getExtras();
        if (b != null) {
            activityTitle = b.getString("activityTitle");
            currentLanguage = b.getString("nodeId");
            editMode = b.getBoolean("edit_mode_key");
        }

        visitorsRecyclerView = (RecyclerView) findViewById(R.id.visitorsRecyclerView);
        registerCard = (CardView) findViewById(R.id.registerVisit);
        checkboxLayout = (RelativeLayout) findViewById(R.id.checkboxLayout);
        checkboxImage = (ImageView) findViewById(R.id.checkbox1);
        addVisitorButton = (FloatingActionButton) findViewById(R.id.addVisitorButton);

        checkboxLayout.setVisibility((editMode) ? View.GONE : View.VISIBLE);

        // A fresh start adds a ServicesListFragment tagged 777 unless the cache is unusable and
        // there is no connection; a restore only repoints the retained fragment at this activity.
        if (savedInstanceState == null) {
            // Create the service list fragment
            File cacheFile = new File(PathUtils.concat(new StringBuilder().append(AppState.getStoragePath()), File.separator, "servicesCache.json"));
            if ((!cacheFile.exists() || cacheFile.length() == 0) && !AppState.isConnectionUsable())
                isCallEnabled = false;
            else {
                serviceListFragment = new ServicesListFragment();
                serviceListFragment.activity = this;
                serviceListFragment.setRetainInstance(true);
                serviceListFragment.cacheFile = cacheFile;

                FragmentManager fm = getSupportFragmentManager();
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.serviceListContainer, serviceListFragment, "777");
                ft.commit();
            }
        } else
            try {
                // Reassign current activity reference in the fragments
                serviceListFragment = (ServicesListFragment) getSupportFragmentManager().findFragmentByTag("777");
                serviceListFragment.activity = this;
            } catch (Exception e) {
            }

        setupToolbar(activityTitle != null ? activityTitle : getResources().getString(R.string.my_visitors));

        registerCard.setVisibility((editMode) ? View.GONE : View.VISIBLE);

        registerCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The selection comes from the visitors' checked flags in FootprintHelper, not
                // from the adapter's views.
                ArrayList<Visitor> checkedVisitors = getCheckedVisitors();
                if (checkedVisitors.isEmpty()) {
                    showToast(getString(R.string.select_visitor_tip));

                } else {
                    // With a QR already stored, registration proceeds directly; otherwise the
                    // scanner starts and onActivityResult completes the registration on success.
                    if (FootprintHelper.getFootprintQR() != null) {
                        registerVisits(checkedVisitors);
                    } else {
                        Intent startQrScanningIntent = new Intent(MyVisitorsActivity.this, HotelInfoQRScanActivity.class);
                        startActivityForResult(startQrScanningIntent, 111);
                    }
                }
            }
        });


        int screenOrientation = getResources().getConfiguration().orientation;

        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        visitorsRecyclerView.setLayoutManager(layoutManager);

        VisitorAdapter adapter = new VisitorAdapter(this, FootprintHelper.getVisitors(), this, this, !editMode);
        visitorsRecyclerView.setAdapter(adapter);

        addVisitorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVisitorEditor(null);
            }
        });

        // Sets the select-all image from the visitors' stored checked flags rather than assuming
        // nothing is selected.
        refreshSelectAllState();
    }

    public void updateSelectAllCheckbox(boolean checked) {
        if (checked) {
            checkboxImage.setBackgroundResource(R.drawable.ic_background_square_2);
        } else {
            checkboxImage.setBackgroundResource(R.drawable.ic_background_square);
        }
        allSelected = checked;
    }

    /**
     * True only when no visitor is unchecked; with an empty visitor list the loop never runs, so
     * the checked image is shown.
     */
    public void refreshSelectAllState() {
        boolean allChecked = true;
        for (Visitor v : FootprintHelper.getVisitors()) {
            if (!v.isChecked()) {
                allChecked = false;
                break;
            }
        }
        updateSelectAllCheckbox(allChecked);
    }

    @Override
    public Drawable getIcon() {
        Drawable background = null;
        // Returns the journal background only on firstRun; otherwise, or if loading runs out of
        // memory, it returns null.
        if (firstRun)
            try {
                background = getResources().getDrawable(R.drawable.journal_background);
            } catch (OutOfMemoryError e) {
            }
        return background;
    }

    @Override
    public void onViewTextChosen(View view, String textNodeKey) {
        // Every chosen key is treated as a visitor id and opens the editor for it.
        openVisitorEditor(textNodeKey);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as a cancelled scan, registers nothing. The checked list is
        // rebuilt here, and registerVisits reads the QR through FootprintHelper rather than from
        // data.
        if (requestCode == 111 && resultCode == RESULT_OK) {
            registerVisits(getCheckedVisitors());
        }
    }

    @Override
    public void onBackPressed() {
        FrameLayout list = (FrameLayout) findViewById(R.id.serviceListContainer);
        if (serviceListFragment != null && serviceListFragment.getView() != null && serviceListFragment.getView().getVisibility() == View.VISIBLE && list != null) {
            hideServiceList();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
        }
    }

    /**
     * Toggles from the current allSelected value, not from the visitors. It then writes that value
     * into every visitor, saves each through updateVisitor, and sets a new adapter so every row
     * redraws.
     */
    public void onClickSelectDeselectAll(View view) {
        if (allSelected) {
            checkboxImage.setBackgroundResource(R.drawable.ic_background_square);
            allSelected = false;
        } else {
            checkboxImage.setBackgroundResource(R.drawable.ic_background_square_2);
            allSelected = true;
        }

        for (Visitor v : FootprintHelper.getVisitors()) {
            v.setChecked(allSelected);
            FootprintHelper.updateVisitor(v);
        }
        visitorsRecyclerView.setAdapter(new VisitorAdapter(this, FootprintHelper.getVisitors(), this, this, !editMode));
    }

    @Override
    public void onResume() {
        // A fresh adapter shows any visitor changes made while the screen was in the background,
        // before super.onResume runs.
        visitorsRecyclerView.setAdapter(new VisitorAdapter(this, FootprintHelper.getVisitors(), this, this, !editMode));
        super.onResume();
    }

    public void registerVisits(ArrayList<Visitor> checkedVisitors) {
        // partnerId goes to the constructor and tableId and eventName to setters; any key missing
        // from the map gives null.
        Map<String, String> infoMap = FootprintHelper.getFootprintFieldsFromQr(FootprintHelper.getFootprintQR());
        VisitInfo visitInfo = new VisitInfo(System.currentTimeMillis(), infoMap.get("partnerId"), checkedVisitors);
        visitInfo.setTable(infoMap.get("tableId"));
        visitInfo.setEventName(infoMap.get("eventName"));
        FootprintHelper.addVisitInfo(visitInfo);

        // The visit is always stored locally first; sending is attempted only when a connection is
        // usable.
        if (AppState.isConnectionUsable()) {
            FootprintHelper.sendVisitInfoToServer();
        }
        // Once the QR is cleared, the register card's check fails, so the next registration goes
        // through the scanner.
        FootprintHelper.storeFootprintQR(null);

        showToast(getString(R.string.visit_registered_text));
        // Leaves the screen, or only closes the service list if that is showing.
        onBackPressed();
    }

    /**
     * A null mVisitorId, as sent by the add button, is passed on as a null visitorId extra.
     */
    public void openVisitorEditor(String mVisitorId) {
        Intent startVisitorActionIntent = new Intent(MyVisitorsActivity.this, VisitorEditActivity.class);
        Bundle b = new Bundle();
        b.putString("visitorId", mVisitorId);
        startVisitorActionIntent.putExtras(b);
        startActivity(startVisitorActionIntent);
    }

    /**
     * Builds a new list in FootprintHelper's visitor order; it is empty when nothing is checked.
     */
    public ArrayList<Visitor> getCheckedVisitors() {
        ArrayList<Visitor> checkedVisitors = new ArrayList<>();
        for (Visitor v : FootprintHelper.getVisitors()) {
            if (v.isChecked()) {
                checkedVisitors.add(v);
            }
        }
        return checkedVisitors;
    }
}
