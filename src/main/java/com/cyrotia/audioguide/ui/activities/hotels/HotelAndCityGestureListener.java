/*
 * Turns gestures on the hotel-and-city caption slideshow into navigation. A horizontal fling moves
 * to the next or previous caption slide. A tap resolves the current slide's id to an ad, the
 * offers list or a node and opens it through the activity. The second image is dimmed while
 * opening; when a node fails to open, the image alphas, background picture and shadow are
 * restored. The other gesture callbacks do nothing; onDown returns true, which GestureDetector
 * needs before it reports later fling and tap events.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.ads.AdsManager;
import app.callbacks.ActivityClickListener;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.mtg.model.hotel.IHotelNode;
import com.cyrotia.mtg.model.hotel.Node;
import app.dialog.AlertDialogBuilder;
import events2.TextResult;
import app.state.AppState;
import player.PlaybackController;
import player.PlayerQueue;
import app.player.RouteController;
import app.tts.SpeechSynthesizer;

import java.util.HashMap;

public final class HotelAndCityGestureListener implements GestureDetector.OnGestureListener {
    public final HotelInfoHotelAndCityEnterActivity activity;

    @Override
    public final boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
        try {
            // Flings drifting more than 250 pixels vertically are not treated as swipes and return
            // false.
            if (Math.abs(downEvent.getY() - moveEvent.getY()) > 250.0f)
                return false;

            // A swipe needs more than 120 pixels of horizontal travel and horizontal speed above
            // 100; right-to-left advances, left-to-right goes back. E.g. down at x=400, up at
            // x=250, speed 300: 400-250=150 > 120, so it advances.
            if (downEvent.getX() - moveEvent.getX() > 120.0f && Math.abs(velocityX) > 100.0f) {
                activity.advanceCaptionSlide();
            } else if (moveEvent.getX() - downEvent.getX() > 120.0f && Math.abs(velocityX) > 100.0f) {
                activity.updatePreviousSlide();
            } else {
                // Short or slow flings are consumed without changing the slide.
                return true;
            }
            // Set only when the slide actually changed.
            activity.skipNextRefresh = true;
        } catch (Exception ignored) {
        }
        return true;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent event) {
        // Dimmed as tap feedback; the failure paths below set it back to 1.0.
        activity.secondImageSwitcher.setAlpha(0.5f);
        HotelInfoHotelAndCityEnterActivity act = activity;
        // The slide's cityName holds the id resolved below; a null id ends the tap here.
        String slideNodeId = act.captionSlides.get(act.currentSlide).cityName;
        if (slideNodeId == null) {
            return true;
        }

        // Resolution order: an ad with this id, then the offers root, then a destination node; an
        // empty id that is no ad does nothing.
        if (AdsManager.getInstance().findAdById(slideNodeId) != null) {
            act.openAdDetails(slideNodeId);
        } else if (!slideNodeId.isEmpty()) {
            if (slideNodeId.equals(AppData.getInstance().getOffersRootNodeId())) {
                act.showOffers();
            } else {
                Node tappedNode = AppData.getInstance().getDestinationNodeById(slideNodeId);
                if (tappedNode == null) {
                    // When the id is not a destination node, the offers node is created under the
                    // offers root first and the id is then looked up again among all nodes.
                    AdsManager.getInstance().createOffersNode(
                            AppData.getInstance().getNodeById(AppData.getInstance().getOffersRootNodeId()));
                    tappedNode = AppData.getInstance().getNodeById(slideNodeId);
                }
                if (tappedNode == null) {
                    // Still unresolved: the image is undimmed and a not-found toast is shown.
                    act.secondImageSwitcher.setAlpha(1.0f);
                    AGActionBarActivity.showToast(act.getResources().getString(R.string.object_not_found));
                } else {
                    // Only nodes with a location become the current subdestination.
                    if (tappedNode.getLocation() != null) {
                        AppData.getInstance().setCurrentSubdestinationId(slideNodeId);
                    }
                    // ".FastMapActivity" nodes take the map path; all other nodes open as
                    // attachment info documents or as regular nodes.
                    if (tappedNode.getActivityClassName() != null
                            && tappedNode.getActivityClassName().equals(".FastMapActivity")) {
                        // The TTS install prompt appears only when the synthesizer is not ready,
                        // no engine is installed and the connection is usable; the node opens
                        // whether or not the dialog is shown.
                        if (!SpeechSynthesizer.InstanceHolder.instance.isReady()
                                && !AppState.instance.hasTtsEngine()
                                && AppState.isConnectionUsable()) {
                            AlertDialogBuilder.instance.buildFromResources(act, R.string.attention,
                                    R.string.tts_install_text, R.string.dialog_ok, android.R.string.no,
                                    new ActivityClickListener(act, 1), null).show();
                        }
                        // The play queue is emptied and the current item skipped before the map
                        // node opens.
                        PlayerQueue.getInstance().clearEntries();
                        PlaybackController.getInstance().skipCurrent();
                        // false means the node did not open, so the dimmed views are restored:
                        // both switchers to 1.0 and, when the activity has a background image, its
                        // visible shadow to 0.6 and visible picture to 1.0.
                        if (!act.openNode(tappedNode)) {
                            if (act.mainImageSwitcher != null) {
                                act.mainImageSwitcher.setAlpha(1.0f);
                            }
                            if (act.secondImageSwitcher != null) {
                                act.secondImageSwitcher.setAlpha(1.0f);
                            }
                            if (act.containImage) {
                                LinearLayout shadowView = (LinearLayout) act.findViewById(R.id.backPictureShadowLL);
                                if (shadowView != null && shadowView.getVisibility() == 0) {
                                    shadowView.setAlpha(0.6f);
                                }
                                ImageView picView = (ImageView) act.findViewById(R.id.backPictureIV);
                                if (picView != null && picView.getVisibility() == 0) {
                                    picView.setAlpha(1.0f);
                                }
                            }
                        }
                        // Dispatched whether or not the node opened.
                        RouteController.getInstance().dispatchEvent(new TextResult());
                    } else {
                        HashMap<String, Object> fragmentArgs = new HashMap<>();
                        HashMap<String, Object> nodeParams = new HashMap<>();
                        // Gives the node an empty params map when it has none; fragmentArgs is a
                        // separate map used only for the activity launch.
                        if (tappedNode.getParams() == null) {
                            tappedNode.setParams(nodeParams);
                        }
                        // Info nodes coming from an attachment open in the information activity at
                        // document "0", titled with the node's name.
                        if (IHotelNode.NODE_TYPE.INFO.name().equals(tappedNode.getType())
                                && tappedNode.isFromAttachment()) {
                            fragmentArgs.put("nodeId", tappedNode.getId());
                            fragmentArgs.put("documentNumber", "0");
                            fragmentArgs.put("activityTitle", tappedNode.getName());
                            act.openActivityNode(".hotels.HotelInfoInformationActivity", fragmentArgs);
                        } else {
                            act.setBackgroundNodeId(tappedNode);
                            // The offers root opened from another subdestination gets its own offers node.
                            Node resolved = tappedNode.getId().equals(AppData.getInstance().getOffersRootNodeId())
                                    && AppData.getInstance().getCurrentSubdestinationId() != null
                                    && !AppData.getInstance().getCurrentSubdestinationId().equals(slideNodeId)
                                    ? AdsManager.getInstance().createOffersNode(tappedNode) : tappedNode;
                            // Same restoration as in the map branch when the node fails to open.
                            if (!act.openNode(resolved)) {
                                if (act.mainImageSwitcher != null) {
                                    act.mainImageSwitcher.setAlpha(1.0f);
                                }
                                if (act.secondImageSwitcher != null) {
                                    act.secondImageSwitcher.setAlpha(1.0f);
                                }
                                if (act.containImage) {
                                    LinearLayout shadowView = (LinearLayout) act.findViewById(R.id.backPictureShadowLL);
                                    if (shadowView != null && shadowView.getVisibility() == 0) {
                                        shadowView.setAlpha(0.6f);
                                    }
                                    ImageView picView = (ImageView) act.findViewById(R.id.backPictureIV);
                                    if (picView != null && picView.getVisibility() == 0) {
                                        picView.setAlpha(1.0f);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The tap is reported as consumed on every path.
        return true;
    }

    @Override
    public final boolean onDown(MotionEvent event) {
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent event) {
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Returning false leaves scrolls unconsumed; only flings and taps are acted on.
        return false;
    }

    @Override
    public final void onShowPress(MotionEvent event) {
    }

    public HotelAndCityGestureListener(HotelInfoHotelAndCityEnterActivity activity) {
        this.activity = activity;
    }

}
