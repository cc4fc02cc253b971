package com.cyrotia.audioguide.ui.activities;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.components.ArrowPanel;
import com.cyrotia.audioguide.ui.components.StatefulArrowView;
import com.cyrotia.mtg.model.mobile.HtmlInstructions;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.List;

import adapters.PoiListAdapter;
import app.player.RouteController;
import app.poi.PoiItem;
import app.tasks2.TaskSendCommentsToSQLServer;
import events2.Callback;
import events2.DirectionsStepResult;
import events2.FlagResult;
import events2.RouteModeResult;

/**
 * Base of the map screens that follow a route: the list of POIs around the walker, the sliding POI
 * panel and the direction arrow, which the route controller's events (mute flag, route mode, next
 * step) keep up to date. The subclass sets up the views and registers the listeners.
 */
public class BaseMapActivity extends PoiListActivity {
    public StatefulArrowView arrowPanel;
    public View contentView;
    public View hintView;
    public boolean hintShown;
    /** Set by a subclass before super.onCreate. */
    public boolean oncreate;
    public ListView poiListView;
    public SlidingPanelHelper slidingPanel;
    public SlidingUpPanelLayout.PanelState requestedPanelState;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    /** The mute setting changed: the arrow shows the way while the voice is off. */
    public Callback<FlagResult> flagListener = new Callback<FlagResult>() {
        @Override
        public void onEvent(FlagResult event) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateArrowPanel();
                }
            });
        }
    };

    /** Off the route the arrow is hidden; back on it, it shows again. */
    public Callback<RouteModeResult> modeListener = new Callback<RouteModeResult>() {
        @Override
        public void onEvent(final RouteModeResult event) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (event.mode == RouteModeResult.RouteMode.out_of_route) {
                        setArrowDirection(ArrowPanel.ArrowDirection.hidden);
                    } else {
                        updateArrowPanel();
                    }
                }
            });
        }
    };

    /**
     * The arrow points the way of the next step: instruction codes 1 and 5 go forward, 2, 3 and 4
     * turn plainly, hard or slightly, to the left for direction code 48 and to the right for 32.
     */
    public Callback<DirectionsStepResult> stepListener = new Callback<DirectionsStepResult>() {
        @Override
        public void onEvent(DirectionsStepResult event) {
            HtmlInstructions instructions = event.step == null ? null : event.step.getHtmlInstructions();
            ArrowPanel.ArrowDirection direction = ArrowPanel.ArrowDirection.hidden;
            if (instructions != null) {
                boolean left = instructions.getDirectionCode() == 48;
                boolean right = instructions.getDirectionCode() == 32;
                switch (instructions.getInstructionCode()) {
                    case 1:
                    case 5:
                        direction = ArrowPanel.ArrowDirection.forward;
                        break;
                    case 2:
                        direction = left ? ArrowPanel.ArrowDirection.left : right ? ArrowPanel.ArrowDirection.right : direction;
                        break;
                    case 3:
                        direction = left ? ArrowPanel.ArrowDirection.hard_left : right ? ArrowPanel.ArrowDirection.hard_right : direction;
                        break;
                    case 4:
                        direction = left ? ArrowPanel.ArrowDirection.slight_left : right ? ArrowPanel.ArrowDirection.slight_right : direction;
                        break;
                    default:
                        break;
                }
            }
            final ArrowPanel.ArrowDirection arrow = direction;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setArrowDirection(arrow);
                }
            });
        }
    };

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        contentView = findViewById(R.id.dragView);
    }

    /** The arrow shows only while a route is being followed. */
    public void updateArrowPanel() {
        if (arrowPanel == null) {
            return;
        }
        boolean routing = RouteController.getInstance().state == RouteController.RouteState.INPROGRESS;
        ((View) arrowPanel).setVisibility(routing && arrowPanel.getState() != ArrowPanel.ArrowDirection.hidden
                ? View.VISIBLE : View.GONE);
    }

    public void setArrowDirection(ArrowPanel.ArrowDirection direction) {
        if (arrowPanel == null) {
            return;
        }
        arrowPanel.setState(direction);
        updateArrowPanel();
    }

    /** Shows the given POIs in the list, replacing what it showed. */
    public void showFilteredPois(List<PoiItem> pois) {
        poiListAdapter.clear();
        poiListAdapter.addAll(pois);
        poiListAdapter.notifyDataSetChanged();
    }

    /**
     * Shows an image over the map for three seconds, with the caption as title: a POI image by its
     * URL (kind "poi"), otherwise a journal photo by its file name in the comments folder.
     */
    public void showImage(String image, String caption, String kind) {
        final Dialog dialog = new Dialog(this);
        ImageView imageView = new ImageView(this);
        imageView.setAdjustViewBounds(true);
        if (kind == null) {
            Glide.with(this).load(new File(TaskSendCommentsToSQLServer.commentsDir + image)).into(imageView);
        } else {
            Glide.with(this).load(image).into(imageView);
        }
        dialog.setTitle(caption);
        dialog.setContentView(imageView);
        dialog.show();
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }, 3000L);
    }

    /** Leaves route following: the arrow hides, the POI list closes and no panel state is pending. */
    public void resetRouteState() {
        requestedPanelState = null;
        setArrowDirection(ArrowPanel.ArrowDirection.hidden);
        if (poiListView != null) {
            poiListView.setVisibility(View.GONE);
        }
    }
}
