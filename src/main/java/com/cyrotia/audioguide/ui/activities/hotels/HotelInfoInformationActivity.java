/*
 * Shows one content item, either as a text page with an image strip, attachments, a video
 * thumbnail and map or quiz buttons, or as a full-screen pager over images or PDF pages. onCreate
 * reads the intent extras, resolves the node, picks a layout variant and enters one of the two
 * modes; if pager content appears while a detail variant is selected, it relaunches itself with
 * forcedZeroLayout so the pager runs in the plain layout. In pager mode imageIndex is shared by
 * updateImage, showPdfPage and updatePdf, and the next and previous handlers choose between them
 * by whether pdfRenderer is set. A PDF missing on disk is downloaded on a HandlerThread into a
 * temporary cache file; progress is shared through an AtomicInteger kept in AppData, which a
 * one-second Timer polls before it opens the renderer, and cleanPdfCache later expires those
 * files. The image strip scrolls itself through a main-looper Handler until isUserTouching is set.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.questions.QuestionsHelper;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.data.sqllite.SQLiteHelper;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.json.NodeDocWrapper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.QuestionsActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.cyrotia.audioguide.ui.adapters.hotels.TouchImageView2;
import com.cyrotia.audioguide.ui.components.BeaconSwitchView;
import com.cyrotia.audioguide.ui.components.hotels.BeaconNodeView;
import com.cyrotia.audioguide.ui.components.hotels.BottomToolbar;
import com.cyrotia.model.Notification;
import com.cyrotia.mtg.model.hotel.IHotelNode;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.hotel.Question;
import com.cyrotia.mtg.model.misc.NamedList;
import com.cyrotia.mtg.model.misc.PoiViewType;
import com.cyrotia.mtg.model.mobile.BoundingBox;
import com.cyrotia.mtg.model.mobile.MapArea;
import com.cyrotia.mtg.model.mobile.Poi;

import app.ui.adapter.HotelInfoImagesAdapter;
import app.ads.AdsManager;
import callbacks.DialogCancelListener;
import app.callbacks.DialogOptionListener;
import app.callbacks.IconProvider;
import app.dialog.AlertDialogBuilder;
import app.imageloader.BitmapDecoder;
import app.ui.support.LinkClickMethod;
import logging.Logger2;
import player.PoiPlayer;
import app.poi.PoiItem;
import app.settings.AppPreferences;
import app.hotels.filter.NotificationItem;
import app.state.AppState;
import app.call.webrtc.ActionRunnable;
import app.call.webrtc.BackgroundTaskRunnable;
import app.util.ResourceIds;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class HotelInfoInformationActivity extends AGActionBarActivity implements
        ViewTextCallback, View.OnTouchListener, IconProvider
{
    /**
     * Node being shown. It is set from the nodeId lookup or the database search, and replaced by
     * the node parsed from json_node when that extra is present. Several click handlers and
     * helpers below dereference it without a null check, so they depend on onCreate having
     * resolved it.
     */
    public      Node                                    node;
    /**
     * Animator shared by the arrow touch handler and autoScrollImages. Whichever of them starts
     * last overwrites the field, and ACTION_UP cancels whatever animator it holds at that moment.
     */
    public      ObjectAnimator                          scrollAnimator;
    /**
     * Full-screen pager view. onCreate hides it first and shows it again only in pager mode.
     * Saving and sharing take their bitmap from its current drawable.
     */
    public      TouchImageView2                         zoomImageView;
    /**
     * Bare file names for the pager, with any directory part already stripped. The list is
     * replaced wholesale from the extras, the node images, the POI photos or an attachment's list.
     * It is null when the "imagesList" extra is absent and no later branch fills it.
     */
    public      List<String>                            imageNames            = new ArrayList<>();
    /**
     * Zero-based position in imageNames or in the PDF. updateImage and updatePdf wrap it at both
     * ends, and it is saved and restored under "lastImageIndex".
     */
    public      int                                     imageIndex            = 0;
    /**
     * True from ACTION_DOWN until ACTION_UP on a strip arrow, so a second press cannot start
     * another animator while one is running.
     */
    public      boolean                                 isAnimating2;
    /**
     * True only when the node's owner type is "HTL". It selects hotelMediaUrls instead of
     * cityMediaUrls when image URLs are built, and changes which background getIcon loads.
     */
    public      boolean                                 isHotelOwner;
    /**
     * Attachment lists of the node. They feed the horizontal adapter, and onViewTextChosen uses
     * them to look up the name of the chosen attachment by index.
     */
    public      List<NamedList>                         attachments;
    /**
     * Set by any touch on the image strip or its arrows and in onPause, and cleared in onResume.
     * Once it is true autoScrollImages returns before scheduling its next step, so auto-scrolling
     * stops.
     */
    public      boolean                                 isUserTouching        = false;
    public      TextView                                pageNumberTextView;
    public      HorizontalScrollView                    imagesScrollView;
    public      ImageView                               nextImageButton;
    public      ImageView                               prevImageButton;
    public      ImageView                               nextImageButton2;
    public      ImageView                               prevImageButton2;
    public      ImageView                               nextImageButton3;
    public      ImageView                               prevImageButton3;
    public      ImageView                               closePdfButton1;
    public      ImageView                               closePdfButton2;
    public      ImageView                               closePdfButton3;
    /**
     * Map entries of the node, written as "poi:<id>" or "route:<id>". A non-empty list turns on
     * the show-on-map button, and showOnMapOrAnimation parses the entries.
     */
    public      List<String>                            mapObjects;
    /**
     * Time and target of the last accepted link click. A click counts only when more than 1000 ms
     * have passed and its target differs from lastClickedId; onStart clears lastClickedId so the
     * same link works again after returning.
     */
    public      long                                    lastClickTime;
    public      String                                  lastClickedId;
    public      ScrollView                              nodeScrollView;
    /**
     * When non-null, the pager is in PDF mode. The next and previous handlers call updatePdf
     * instead of updateImage.
     */
    public      PdfRenderer                             pdfRenderer;
    /**
     * Reference to this activity, set in onCreate, so the download handler thread can post dialog
     * work with runOnUiThread.
     */
    public      HotelInfoInformationActivity            activity;
    public      TextView                                progressTextView;
    /**
     * Handler on the per-download HandlerThread. It runs the download runnable and receives
     * message 4 when free space is too low.
     */
    public      Handler                                 pdfHandler            = null;
    /**
     * At most one progress timer runs at a time; null means none. It is cancelled when loading
     * completes, when space runs out and in onDestroy.
     */
    public      Timer                                   progressTimer;
    /**
     * Pan offsets, reset to zero on every page change.
     */
    public      int                                     panX, panY;
    /**
     * Kept as a field so the unsubscribe click listener can hide the layout after it acts.
     */
    public      View                                    unsubscribeLayout;
    /**
     * Container for infoTextView. The text view is created in code instead of inflated, and
     * onDestroy removes it from here.
     */
    public      FrameLayout                             webContainer;
    public      TextView                                infoTextView;
    /**
     * Raw JSON of a pushed node. When present the screen marks the notification as read, shows the
     * owner name and unsubscribe controls, hides image captions and does not record the last page
     * id in onDestroy.
     */
    public      String                                  jsonNode;
    /**
     * Main-looper handler, created lazily in onResume and reused by autoScrollImages to schedule
     * its next step.
     */
    public      Handler                                 scrollHandler;
    /**
     * Index of the next strip item to scroll to. Zero means jump back to the start using the short
     * delay and duration.
     */
    public      int                                     autoScrollStep        = 0;

    /**
     * Entities are replaced before Html.fromHtml parses the text. The "&amp;"-prefixed keys cover
     * double-escaped input. Because "&lt;" and "&gt;" become real brackets first, an escaped
     * "&lt;b&gt;" in a description is parsed as a tag.
     */
    public static final HashMap<String, String> htmlEntities;
    static {
        htmlEntities = new HashMap<>();
        htmlEntities.put("&amp;", "&");
        htmlEntities.put("&Auml;", "\u00c4");
        htmlEntities.put("&auml;", "\u00e4");
        htmlEntities.put("&Ouml;", "\u00d6");
        htmlEntities.put("&ouml;", "\u00f6");
        htmlEntities.put("&Otilde;", "\u00d5");
        htmlEntities.put("&otilde;", "\u00f5");
        htmlEntities.put("&Ocirc;", "\u00d4");
        htmlEntities.put("&ocirc;", "\u00f4");
        htmlEntities.put("&Uuml;", "\u00dc");
        htmlEntities.put("&uuml;", "\u00fc");
        // Dashes, spaces and curly quotes map to plain ASCII characters, so the parsed text
        // contains a hyphen, an ordinary space and a straight apostrophe.
        htmlEntities.put("&ndash;", "-");
        htmlEntities.put("&szlig;", "\u00df");
        htmlEntities.put("&nbsp;", " ");
        htmlEntities.put("&lsquo;", "'");
        htmlEntities.put("&rsquo;", "'");
        htmlEntities.put("&lt;", "<");
        htmlEntities.put("&gt;", ">");
        htmlEntities.put("&amp;Auml;", "\u00c4");
        htmlEntities.put("&amp;auml;", "\u00e4");
        htmlEntities.put("&amp;Ouml;", "\u00d6");
        htmlEntities.put("&amp;ouml;", "\u00f6");
        htmlEntities.put("&amp;Otilde;", "\u00d5");
        htmlEntities.put("&amp;otilde;", "\u00f5");
        htmlEntities.put("&amp;Ocirc;", "\u00d4");
        htmlEntities.put("&amp;ocirc;", "\u00f4");
        htmlEntities.put("&amp;Uuml;", "\u00dc");
        htmlEntities.put("&amp;uuml;", "\u00fc");
        htmlEntities.put("&amp;ndash;", "-");
        htmlEntities.put("&amp;szlig;", "\u00df");
        htmlEntities.put("&amp;nbsp;", " ");
        htmlEntities.put("&amp;lsquo;", "'");
        htmlEntities.put("&amp;rsquo;", "'");
        htmlEntities.put("&amp;lt;", "<");
        htmlEntities.put("&amp;gt;", ">");
    }

    /**
     * Shows imageNames[imageIndex] in the zoom view. Callers move imageIndex first; this method
     * wraps it at both ends and builds the URL by appending the name to the base URL that the
     * owner-specific media map stores under that name. If the name is missing from the map the
     * image stays as it was, but the counter still updates. It needs a non-empty imageNames; the
     * arrows that call it appear only when there are at least two names.
     */
    public final void updateImage()
    {
        // Clears the pan offsets so the new image starts unpanned.
        panX = panY = 0;
        // Wraps the index in both directions. With three images, index 3 becomes 0 and index -1
        // becomes 2.
        if(imageIndex < imageNames.size()) {
            if (imageIndex < 0) {
                imageIndex = imageNames.size() - 1;
            }
        } else {
            imageIndex = 0;
        }

        String imageKeyUrl = null;
        AppDataContainer container = AppData.getInstance().getContainer();
        if(container != null) {
            if(isHotelOwner) {
                if(container.hotelMediaUrls != null && container.hotelMediaUrls.containsKey(imageNames.get(imageIndex))) {
                    imageKeyUrl = container.hotelMediaUrls.get(imageNames.get(imageIndex)) + imageNames.get(imageIndex);
                }
            } else {
                if(container.cityMediaUrls != null && container.cityMediaUrls.containsKey(imageNames.get(imageIndex))) {
                    imageKeyUrl = container.cityMediaUrls.get(imageNames.get(imageIndex)) + imageNames.get(imageIndex);
                }
            }
        }

        if(imageKeyUrl != null) {
            if(zoomImageView != null) {
                zoomImageView.setImageDrawable(AppData.getInstance().getImageByName(imageKeyUrl, zoomImageView));
            }
        }
        // The counter is one-based, so index 0 of five images reads "1 / 5".
        String pageVal = "" + (imageIndex + 1) + " / " + imageNames.size();
        pageNumberTextView.setText(pageVal);
        pageNumberTextView.setShadowLayer(10.0f, 5.0f, 5.0f, getResources().getColor(R.color.color_black));
        pageNumberTextView.invalidate();
    }

    /**
     * Builds the screen from the intent extras. It resolves the node, chooses the layout, handles
     * notification state, then either enters pager mode and returns, relaunches itself for pager
     * content in a detail layout, or renders the text page. Without extras nothing is inflated.
     */
    @Override
    @SuppressLint("InflateParams")
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle       = getIntent().getExtras();
        if (bundle != null)
        {
            // These extra keys are the same ones the relaunch bundle and openImageViewer write, so
            // renaming one means changing every place that writes it.
            String nodeId        = bundle.getString ("nodeId");
            String poiId         = bundle.getString ("poiId");
            String docNumber     = bundle.getString ("documentNumber");
            // Defaults to 0. A saved "lastImageIndex" overrides it after the layout is set.
            imageIndex    = bundle.getInt    ("node_image_index", 0);
            int buttonCode    = bundle.getInt    ("button_code", 0);
            imageNames    = bundle.getStringArrayList("imagesList");
            jsonNode      = bundle.getString ("json_node");
            String ownerId      = bundle.getString ("owner_id");
            boolean forcedZeroLayout = bundle.getBoolean ("forcedZeroLayout", false);

            // The in-memory AppData lookup comes first, and the database search is the fallback.
            // When nodeId is null the search still runs, with a single null id.
            if(nodeId != null) {
                node = AppData.getInstance().getNodeById(nodeId);
            }

            if(node == null) {
                try {
                    ArrayList nodes = GlobalSearchHelper.getFromDbsByIds(Collections.singletonList(nodeId));
                    if(!nodes.isEmpty()) {
                        node = (Node) nodes.get(0);
                    }
                } catch (Exception ex) {
                    Logger2.error("HotelInfoInformationActivity", "Exception!!!", ex);
                }
            }

            // With no node, no notification payload and no POI id, the method returns before
            // setContentView, so the activity shows nothing.
            if(node == null && jsonNode == null && poiId == null) {
                return;
            }

            // The node's view subtype picks a detail layout after trimming and upper-casing, so "
            // detail2 " selects variant 2. Any other value keeps variant 0.
            layoutVariant = 0;
            if(node != null) {
                String subType = node.getLviewSubType();
                if(subType != null && !subType.trim().isEmpty()) {
                    subType = subType.trim().toUpperCase();
                    switch (subType) {
                        case "DETAIL1":
                            layoutVariant = 1;
                            break;
                        case "DETAIL2":
                            layoutVariant = 2;
                            break;
                        default:
                            break;
                    }
                }
            }

            // Detail variants apply only to INFO nodes and only when the caller has not forced the
            // plain layout. The pager relaunch sets forcedZeroLayout so the full-screen pager
            // always uses variant 0.
            if(layoutVariant != 0 && (forcedZeroLayout || (node != null && !IHotelNode.NODE_TYPE.INFO.name().equals(node.getType())))) {
                layoutVariant = 0;
            }

            // Both detail variants inflate the same layout and differ here only in the shadow
            // colour; the text colour is chosen later.
            switch (layoutVariant) {
                case 2:
                    setContentView(R.layout.activity_hotel_info_information_p);
                    ((ImageView) findViewById(R.id.shadow_IV)).setBackgroundColor(getResources().getColor(R.color.color_p2_info));
                    break;
                case 1:
                    setContentView(R.layout.activity_hotel_info_information_p);
                    ((ImageView) findViewById(R.id.shadow_IV)).setBackgroundColor(getResources().getColor(R.color.color_p1_info));
                    break;
                default:
                    setContentView(R.layout.activity_hotel_info_information);
                    break;
            }

            imagesScrollView = (HorizontalScrollView)findViewById(R.id.hotelInfoInformationImagesScrollView);
            // In detail variants the image strip takes 40 percent of the screen height, so a 2000
            // px tall screen gives 800 px.
            if(layoutVariant > 0) {
                imagesScrollView.getLayoutParams().height = (int)(0.4f * screenMetrics.heightPixels);
                ((ScrollView) findViewById(R.id.mainScrollView)).smoothScrollTo(0, 0);
            }

            // After recreation, the saved index wins over the index passed in the extras.
            if(savedInstanceState != null) {
                imageIndex = savedInstanceState.getInt("lastImageIndex", 0);
            }
            // Reset before ownership is computed from the node further down.
            isHotelOwner = false;
            activity = this;

            TextView body = (TextView)findViewById(R.id.info_text);
            Poi poi;
            if(poiId != null) {
                try {
                    ArrayList pois = GlobalSearchHelper.getFromDbsByIds(Collections.singletonList(poiId));
                    if(!pois.isEmpty()) {
                        poi = (Poi) pois.get(0);
                    } else {
                        poi = null;
                    }
                } catch (Exception ex) {
                    Logger2.error("HotelInfoInformationActivity", "Exception!!!", ex);
                    poi = null;
                }
            } else {
                poi = null;
            }

            boolean shareWith = false;
            // The "shareWith" link parameter is cast directly to boolean. When it is true, the
            // action-bar share button is turned off and the in-page share card is shown instead.
            if(node != null && node.getLink() != null && node.getLink().getParams() != null && node.getLink().getParams().get("shareWith") != null) {
                shareWith = (boolean)node.getLink().getParams().get("shareWith");
            }
            if (shareWith) {
                showShareButton = false;
            }

            // Removes the stored notification for this payload under the same lock FirebaseService
            // uses for its partner-mode state.
            if(jsonNode != null) {
                synchronized (FirebaseService.partnerModeLock) {
                    AppPreferences.getInstance().removeNotification(jsonNode);
                }
            }

            try {
                // A null node makes requireNonNull throw; the catch then leaves isHotelOwner
                // false.
                Objects.requireNonNull(node);
                isHotelOwner = node.getOwnerType() != null && node.getOwnerType().equals("HTL");
            } catch (Exception e) {
                isHotelOwner = false;
            }

            // The row with the buttons and the owner name appears when a button code was passed or
            // the screen was opened from a notification.
            if(buttonCode != 0 || jsonNode != null) {
                View buttonsAndOwnerNameLayout = findViewById(R.id.buttonsAndOwnerNameLayout);
                if(buttonsAndOwnerNameLayout != null) {
                    buttonsAndOwnerNameLayout.setVisibility(View.VISIBLE);
                }
            }
            // A non-zero code shows Close, and code 1 also shows Next. Close replaces the whole
            // stored "notifications_set" with an empty set, using commit() so the write finishes
            // before going back. Next only goes back.
            if(buttonCode != 0) {
                findViewById(R.id.buttonsLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        synchronized (FirebaseService.partnerModeLock) {
                            HashSet<String> notificationsSet = new HashSet<>();
                            AppPreferences.instance.preferences.edit().putStringSet("notifications_set", notificationsSet).commit();
                        }
                        onBackPressed();
                    }});
                if(buttonCode == 1) {
                    View nextNotifyButton = findViewById(R.id.nextNotifyButton);
                    nextNotifyButton.setVisibility(View.VISIBLE);
                    nextNotifyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });
                }
            }
            if(jsonNode != null) {
                Node node2 = null;
                try {
                    // Parses the pushed JSON into a NodeDocWrapper. The owner name and id come
                    // from the push history entry for that node, and an owner_id passed in the
                    // extras takes precedence over the stored one.
                    node2 = ResourceProvider.getInstance().parseJsonString(jsonNode, NodeDocWrapper.class);
                    if(node2 != null) {
                        synchronized (FirebaseService.partnerModeLock) {
                            TextView ownerName = (TextView)findViewById(R.id.ownerName);
                            ownerName.setVisibility(View.VISIBLE);
                            NotificationItem item = PushHistoryDB.getInstance().getHistoryHotelNotificationItem(node2.getId());
                            String ownerInfo = item.getNotification().getOwnerInfo();
                            if(ownerInfo != null && !ownerInfo.isEmpty()) {
                                ownerName.setText(ownerInfo);
                            }
                            String ownerIdTmp = item.getNotification().getOwnerId();
                            if(ownerIdTmp != null && !ownerIdTmp.isEmpty() && ownerId == null) {
                                ownerId = ownerIdTmp;
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger2.error("HotelInfoInformationActivity", "Exception!!!", e);
                }
                try {
                    // The unsubscribe control appears only when the owner is in the enabled
                    // push-owner set.
                    if(ownerId != null && AppPreferences.getInstance().getEnPushOwners().contains(ownerId)) {
                        unsubscribeLayout = findViewById(R.id.unsubscribe_layout);
                        if(unsubscribeLayout != null) {
                            unsubscribeLayout.setVisibility(View.VISIBLE);
                            final String finalOwnerId = ownerId;
                            CardView unsubscribeButton = (CardView)findViewById(R.id.unsubscribe_button);
                            unsubscribeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Needs a network connection. Preferences are updated before
                                    // updateSubscriptions is called: the owner moves into the
                                    // disabled set, leaves the enabled and must-be sets, and is
                                    // recorded as the owner to unsubscribe.
                                    if(!AppState.instance.isNetworkAvailable()) {
                                        showToast(getResources().getString(R.string.network_unavailable));
                                        return;
                                    }
                                    AppPreferences.instance.addDisPushOwner(finalOwnerId);
                                    AppPreferences.instance.removeEnPushOwner(finalOwnerId);
                                    AppPreferences.instance.removeMustBePushOwner(finalOwnerId);
                                    AppPreferences.instance.setOwnerIdToUnsubscribe(finalOwnerId);
                                    unsubscribeLayout.setVisibility(View.GONE);
                                    FirebaseService.updateSubscriptions();
                                }
                            });
                            View horLine = findViewById(R.id.hor_line);
                            if(horLine != null)
                            {
                                horLine.setVisibility(View.VISIBLE);
                                horLine.invalidate();
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger2.error("HotelInfoInformationActivity", "Exception!!!", e);
                }
                if(node2 != null) {
                    try {
                        // From here on the parsed notification node replaces any node found by id,
                        // so the rest of onCreate renders the pushed content.
                        node = node2;
                        // The notification to cancel is identified by the String hashCode of the
                        // node id.
                        int notificationId = node.getId().hashCode();

                        FirebaseService.cancelNotification(notificationId);
                        synchronized (FirebaseService.partnerModeLock) {
                            PushHistoryDB pushHistoryDB = PushHistoryDB.getInstance();
                            // Only an entry that already exists in the push history is rewritten.
                            // It gets the current timestamp, is marked unseen and is stored again
                            // with a fresh Notification that carries just the id.
                            if(pushHistoryDB.isHotelNotificationExistInDB(node.getId())) {
                                Notification notification = new Notification();
                                notification.setId(node.getId());
                                NotificationItem notificationItem = new NotificationItem();
                                notificationItem.setTimestamp(System.currentTimeMillis());
                                notificationItem.markUnseen();
                                notificationItem.setNotification(notification);
                                pushHistoryDB.insertOrUpdateHotelNotificationAndImageUrls(notificationItem);
                            }
                        }
                    } catch (Exception e){
                        Logger2.error("HotelInfoInformationActivity", "Exception!!!", e);
                    }
                }
            } else if(AppPreferences.getInstance().getHotelId() != null && isHotelOwner){
                try {
                    String parentId = node.getParentId();
                    if(parentId != null) {
                        Node newsNode = AppData.getInstance().getNodeById(parentId);
                        if(newsNode != null && newsNode.getSlug() != null && newsNode.getSlug().equals("actual-news")) {
                            synchronized (FirebaseService.partnerModeLock) {
                                PushHistoryDB pushHistoryDB = PushHistoryDB.getInstance();
                                if(pushHistoryDB.isHotelNotificationExistInDB(node.getId())) {
                                    Notification notification = new Notification();
                                    notification.setId(node.getId());
                                    NotificationItem notificationItem = new NotificationItem();
                                    notificationItem.setTimestamp(System.currentTimeMillis());
                                    notificationItem.markUnseen();
                                    notificationItem.setNotification(notification);
                                    pushHistoryDB.insertOrUpdateHotelNotificationAndImageUrls(notificationItem);
                                } else {
                                    NotificationItem historyItem = new NotificationItem();
                                    Notification notification = new Notification();
                                    notification.setId(node.getId());
                                    notification.setOwnerId(AppPreferences.getInstance().getHotelId());
                                    notification.setOwnerInfo(AppPreferences.getInstance().getHotelName());
                                    Date updated = node.getUpdated();
                                    if(updated != null) {
                                        notification.setUpdated(updated.getTime());
                                        historyItem.setId(updated.getTime());
                                    } else {
                                        notification.setUpdated(System.currentTimeMillis());
                                        historyItem.setId(System.currentTimeMillis());
                                    }
                                    historyItem.setTimestamp(System.currentTimeMillis());
                                    historyItem.markUnseen();
                                    historyItem.setNotification(notification);
                                    pushHistoryDB.insertOrUpdateHotelNotificationAndImageUrls(historyItem);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger2.error("HotelInfoInformationActivity", "Exception!!!", e);
                }
            }

            // Any touch on the strip flags the user as touching, which halts auto-scrolling until
            // the next onResume. Returning false lets the scroll view still handle the gesture.
            imagesScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    isUserTouching = true;
                    return false;
                }
            });

            nodeScrollView = (ScrollView)findViewById(R.id.hotelInfoNodeScrollView);

            zoomImageView      = (TouchImageView2)findViewById(R.id.zoomInfoNodeImage2);
            // Rotation is turned off for the image pager modes and when no document is given. A
            // numeric attachment index keeps rotation available.
            if(zoomImageView != null && (docNumber == null || docNumber.equals("images_from_node") || docNumber.equals("images_from_poi"))) {
                zoomImageView.setNoRotation(true);
            }

            LinearLayout imagesList = (LinearLayout)findViewById(R.id.hotelInfoInformationImagesList);
            nextImageButton  =(ImageView)findViewById(R.id.nextImageButton);
            prevImageButton     =(ImageView)findViewById(R.id.prevImageButton);
            nextImageButton2  =(ImageView)findViewById(R.id.nextImageButton2);
            prevImageButton2     =(ImageView)findViewById(R.id.prevImageButton2);
            nextImageButton3  =(ImageView)findViewById(R.id.nextImageButton3);
            prevImageButton3     =(ImageView)findViewById(R.id.prevImageButton3);

            // The beacon view is pointed at the assistant node only while beacons are active and
            // this screen is not itself the assistant.
            BeaconNodeView beaconNoduleView = (BeaconNodeView)findViewById(R.id.beaconNodeView);
            if(beaconNoduleView != null && AppData.getInstance().isBeaconsChildActive()) {
                if(!isInformationAssistant()) {
                    beaconNoduleView.setNode("informationassistant");
                }
            }

            ImageView videoImage = (ImageView)findViewById(R.id.videoImage);
            if(videoImage != null)
            {
                // Plays the node's first video. Its name is looked up in the city, hotel,
                // city-language and hotel-language media maps in that order, and the first match
                // sets both the remote URL and the local subfolder.
                videoImage.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (v != null)
                            v.startAnimation(clickAnimation);
                        if (node.getVideos() != null && node.getVideos().length > 0)
                        {
                            String mediaName = node.getVideos()[0];
                            mediaName += "";
                            AppDataContainer container = AppData.getInstance().getContainer();
                            String mediaUrl = null;
                            String mediaSubFolder = null;
                            String    cityId = AppPreferences.instance.getDestinationId();
                            String    cityLang = AppPreferences.instance.getDestinationLanguage();
                            String    hotelId = AppPreferences.instance.getHotelId();
                            String    hotelLang = AppPreferences.instance.getHotelLanguage();
                            if(container != null) {
                                if(container.cityMediaUrls != null && container.cityMediaUrls.containsKey(mediaName)) {
                                    mediaUrl = container.cityMediaUrls.get(mediaName) + mediaName;
                                    mediaSubFolder = "city_" + cityId;
                                }
                                if(mediaUrl == null) {
                                    if(container.hotelMediaUrls != null && container.hotelMediaUrls.containsKey(mediaName)) {
                                        mediaUrl = container.hotelMediaUrls.get(mediaName) + mediaName;
                                        mediaSubFolder = "hotel_" + hotelId;
                                    }
                                }
                                if(mediaUrl == null) {
                                    if(container.cityLangMediaUrls != null && container.cityLangMediaUrls.containsKey(mediaName)) {
                                        mediaUrl = container.cityLangMediaUrls.get(mediaName) + mediaName;
                                        mediaSubFolder = "city_" + cityId + "_" + cityLang;
                                    }
                                }
                                if(mediaUrl == null) {
                                    if(container.hotelLangMediaUrls != null && container.hotelLangMediaUrls.containsKey(mediaName)) {
                                        mediaUrl = container.hotelLangMediaUrls.get(mediaName) + mediaName;
                                        mediaSubFolder = "hotel_" + hotelId + "_" + hotelLang;
                                    }
                                }
                            }
                            if(mediaUrl == null) {
                                // With no map entry the URL falls back to the node path form
                                // "node/1/<nodeId>/<name>", and the local subfolder stays null.
                                mediaUrl = "node/1/" + nodeId + "/" + mediaName;
                            }

                            String filePath = AppState.getStoragePath() + File.separator + mediaSubFolder + File.separator + mediaName;
                            File videoFile = new File(filePath);
                            // A copy already on disk plays without a network; otherwise a
                            // connection is required and the click stops with a toast.
                            boolean useLocal = videoFile.exists();
                            if(!useLocal && !AppState.instance.isNetworkAvailable()) {
                                showToast(getString(R.string.network_connection_reqired));
                                return;
                            }

                            HashMap<String, Object> params = new HashMap<>();
                            // Passes either the local file path or the remote base URL joined with
                            // the resolved media path.
                            params.put("videoPath", useLocal?filePath:"https://media.example/pub" + mediaUrl);
                            params.put("activityTitle", node.getName());
                            openActivityNode(  ".hotels.SlideShowVideoHelpActivity", params);
                            overridePendingTransition(R.anim.move_in, R.anim.move_out);
                        }
                    }
                });
            }

            closePdfButton1 = (ImageView)findViewById(R.id.closePdf1);
            closePdfButton2 = (ImageView)findViewById(R.id.closePdf2);
            closePdfButton3 = (ImageView)findViewById(R.id.closePdf3);
            pageNumberTextView = (TextView)findViewById(R.id.page_nbr_TV);
            CardView shareLayout = (CardView)findViewById(R.id.shareLayout_CV);
            if (shareLayout != null)
            {
                shareLayout.setVisibility(shareWith?View.VISIBLE:View.GONE);
            }
            BeaconSwitchView beaconSwitchView = (BeaconSwitchView)findViewById(R.id.beaconSwitchView);

            webContainer = (FrameLayout)findViewById(R.id.web_container);
            infoTextView = new TextView(this);
            // Detail variants on larger screens, where screenSizeType is non-zero, get 34 dp of
            // padding on every side; at density 2 that is 68 px.
            if((layoutVariant == 1 || layoutVariant == 2) && screenSizeType > 0) {
                webContainer.setPadding((int)(34 * screenMetrics.density), (int)(34 * screenMetrics.density), (int)(34 * screenMetrics.density), (int)(34 * screenMetrics.density));
            }
            // Selection, focus and long-click are enabled together so the user can select and copy
            // the description text.
            infoTextView.setTextIsSelectable(true);
            infoTextView.setFocusable(true);
            infoTextView.setLongClickable(true);
            if(isInformationAssistant()) {
                beaconSwitchView.setVisibility(View.VISIBLE);
            }

            webContainer.addView(infoTextView);
            infoTextView.setTextColor(getResources().getColor(R.color.color_white_true));
            // Text is white by default and black for variant 2, whose layout uses a different
            // background colour.
            if(layoutVariant == 2) {
                infoTextView.setTextColor(getResources().getColor(R.color.color_black));
            }
            infoTextView.setLinkTextColor(getResources().getColor(R.color.color_blue_true));

            // Display the attached PDF Documents
            RecyclerView recyclerView = (RecyclerView)findViewById(R.id.hotelInfoAttachmentRecyclerView1);

            // Hidden by default; the pager branch makes it visible again.
            if (zoomImageView != null)
            {
                zoomImageView.setVisibility(View.GONE);
            }

            List<NamedList> attachedDocuments = new ArrayList<>();

            // Fills imageNames from one of three sources. The "images_from_node" and
            // "images_from_poi" markers use the tablet column of each photo, reduced to its last
            // path segment, so "a/b/c-tablet.jpg" becomes "c-tablet.jpg". A path ending in '/' is
            // kept whole.
            if(node != null && docNumber != null && docNumber.equals("images_from_node")) {
                // покажем картинки из node
                imageNames = new ArrayList<>();
                if(AppData.getInstance().checkNodeImage(node)) {
                    List<String[]> photos = node.getImages();
                    for (String[] photo : photos) {
                        String fileName = photo[AppData.ImageFilter.TABLET.ordinal()];
                        int pos = fileName.lastIndexOf('/');
                        if(pos >= 0 && fileName.length() > pos + 1) {
                            fileName = fileName.substring(pos + 1);
                        }
                        imageNames.add(fileName);
                    }
                }
            } else if(docNumber != null && docNumber.equals("images_from_poi") && poi != null) {
                // покажем картинки из poi
                imageNames = new ArrayList<>();
                for (String[] photo : poi.getPhotos()) {
                    String fileName = photo[AppData.ImageFilter.TABLET.ordinal()];
                    int pos = fileName.lastIndexOf('/');
                    if(pos >= 0 && fileName.length() > pos + 1) {
                        fileName = fileName.substring(pos + 1);
                    }
                    imageNames.add(fileName);
                }
            } else {
                if(node != null && node.getAttachments() != null) {
                    attachedDocuments = node.getAttachments();
                } else if(poi != null && poi.getAttachments() != null) {
                    attachedDocuments = poi.getAttachments();
                }

                // Otherwise docNumber is parsed as an index into the node's or the POI's
                // attachment lists. An index past the end leaves imageNames as it came from the
                // extras.
                if (!attachedDocuments.isEmpty())
                {
                    if (docNumber != null)
                    {
                        int index = Integer.parseInt(docNumber);

                        if (index < attachedDocuments.size())
                        {
                            imageNames = attachedDocuments.get(index).getList();
                        }
                    }
                }
            }
            // Expired cached PDFs are removed before any PDF for this screen is looked up.
            cleanPdfCache();
            List<String[]> photos = new ArrayList<>();
            String description = null;
            boolean hasUserProfile = false;
            // With no pager list yet, the node is checked for text, images and quiz data that
            // decide how it is shown.
            if((imageNames == null || imageNames.isEmpty()) && node != null) {
                description = node.getDescription();
                if(AppData.getInstance().checkNodeImage(node)) {
                    photos = node.getImages();
                }
                if(node.getUserProfile() != null || node.getUserProfileCorrectAnswers() != null) {
                    hasUserProfile = true;
                }
                // проверим - возможно это простая нода с одной картинкой, - тогда надо показать её на полном экране
                if(node.getType() != null && node.getType().equals(IHotelNode.NODE_TYPE.INFO.name()) && (description == null || description.isEmpty()) && photos.size() == 1 && !hasUserProfile) {
                    AppDataContainer container = AppData.getInstance().getContainer();
                    if(container != null) {
                        if(imageNames == null) {
                            imageNames = new ArrayList<>();
                        }
                        if(isHotelOwner) {
                            if(container.hotelMediaUrls != null && container.hotelMediaUrls.containsKey(photos.get(0)[AppData.ImageFilter.TABLET.ordinal()])) {
                                String fileName = photos.get(0)[AppData.ImageFilter.TABLET.ordinal()];
                                int pos = fileName.lastIndexOf('/');
                                if(pos >= 0 && fileName.length() > pos + 1) {
                                    fileName = fileName.substring(pos + 1);
                                }
                                imageNames.add(fileName);
                            }
                        } else {
                            if(container.cityMediaUrls != null && container.cityMediaUrls.containsKey(photos.get(0)[AppData.ImageFilter.TABLET.ordinal()])) {
                                String fileName = photos.get(0)[AppData.ImageFilter.TABLET.ordinal()];
                                int pos = fileName.lastIndexOf('/');
                                if(pos >= 0 && fileName.length() > pos + 1) {
                                    fileName = fileName.substring(pos + 1);
                                }
                                imageNames.add(fileName);
                            }
                        }
                    }
                }
            }

            // Any pager content switches the screen into full-screen pager mode, provided the
            // layout is the plain variant.
            if(imageNames != null && !imageNames.isEmpty()) {
                if(!(layoutVariant == 1 || layoutVariant == 2)) {
                    panX = panY = 0;

                    ((((LinearLayout) findViewById(R.id.bar)))).setVisibility(View.GONE);
                    ((BottomToolbar)findViewById(R.id.bottom_toolbar)).setVisibility(View.GONE);
                    if (nodeScrollView != null) {
                        nodeScrollView.setVisibility(View.GONE);
                    }
                    if (zoomImageView != null) {
                        zoomImageView.setVisibility(View.VISIBLE);
                    }

                    // The previous and next arrows in all three positions are shown only when
                    // there is more than one page.
                    if (imageNames.size() > 1) {
                        prevImageButton.setVisibility(View.VISIBLE);
                        nextImageButton.setVisibility(View.VISIBLE);
                        prevImageButton2.setVisibility(View.VISIBLE);
                        nextImageButton2.setVisibility(View.VISIBLE);
                        prevImageButton3.setVisibility(View.VISIBLE);
                        nextImageButton3.setVisibility(View.VISIBLE);
                    }

                    closePdfButton1.setVisibility(View.VISIBLE);
                    closePdfButton2.setVisibility(View.VISIBLE);
                    closePdfButton3.setVisibility(View.VISIBLE);

                    // The close buttons are 46 dp with 12 dp padding and margin, or 50 dp with 16
                    // dp on screenSizeType 1 or 2; at density 2 that gives 92 px and 24 px, or 100
                    // px and 32 px. The three buttons sit bottom-right, top-right and top-left,
                    // and updatePageButtons later switches which one is visible.
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    int px = (int)(46 * displayMetrics.density);
                    RelativeLayout.LayoutParams buttonLayout = new RelativeLayout.LayoutParams(px, px);
                    px = (int)(12 * displayMetrics.density);
                    closePdfButton1.setPadding(px, px, px, px);
                    px = (int)(12 * displayMetrics.density);
                    buttonLayout.setMargins(px, px, px, px);
                    if(screenSizeType == 1 || screenSizeType == 2) {
                        px = (int)(50 * displayMetrics.density);
                        buttonLayout = new RelativeLayout.LayoutParams(px, px);
                        px = (int)(16 * displayMetrics.density);
                        closePdfButton1.setPadding(px, px, px, px);
                        px = (int)(16 * displayMetrics.density);
                        buttonLayout.setMargins(px, px, px, px);
                    }
                    buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    closePdfButton1.setLayoutParams(buttonLayout);

                    px = (int)(46 * displayMetrics.density);
                    buttonLayout = new RelativeLayout.LayoutParams(px, px);
                    px = (int)(12 * displayMetrics.density);
                    closePdfButton2.setPadding(px, px, px, px);
                    px = (int)(12 * displayMetrics.density);
                    buttonLayout.setMargins(px, px, px, px);
                    if(screenSizeType == 1 || screenSizeType == 2) {
                        px = (int)(50 * displayMetrics.density);
                        buttonLayout = new RelativeLayout.LayoutParams(px, px);
                        px = (int)(16 * displayMetrics.density);
                        closePdfButton2.setPadding(px, px, px, px);
                        px = (int)(16 * displayMetrics.density);
                        buttonLayout.setMargins(px, px, px, px);
                    }
                    buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    closePdfButton2.setLayoutParams(buttonLayout);

                    px = (int)(46 * displayMetrics.density);
                    buttonLayout = new RelativeLayout.LayoutParams(px, px);
                    px = (int)(12 * displayMetrics.density);
                    closePdfButton3.setPadding(px, px, px, px);
                    px = (int)(12 * displayMetrics.density);
                    buttonLayout.setMargins(px, px, px, px);
                    if(screenSizeType == 1 || screenSizeType == 2) {
                        px = (int)(50 * displayMetrics.density);
                        buttonLayout = new RelativeLayout.LayoutParams(px, px);
                        px = (int)(16 * displayMetrics.density);
                        closePdfButton3.setPadding(px, px, px, px);
                        px = (int)(16 * displayMetrics.density);
                        buttonLayout.setMargins(px, px, px, px);
                    }
                    buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    closePdfButton3.setLayoutParams(buttonLayout);

                    this.isCityNode = false;
                    AppDataContainer container = AppData.getInstance().getContainer();
                    String imageKeyUrl = null;
                    String pdfFileName = null;
                    String pdfKeyUrl   = null;
                    if(container != null) {
                        if(this.isHotelOwner) {
                            if(container.hotelMediaUrls != null && container.hotelMediaUrls.containsKey(imageNames.get(imageIndex))) {
                                imageKeyUrl = container.hotelMediaUrls.get(imageNames.get(imageIndex)) + imageNames.get(imageIndex);
                            }
                        } else {
                            if(container.cityMediaUrls != null && container.cityMediaUrls.containsKey(imageNames.get(imageIndex))) {
                                imageKeyUrl = container.cityMediaUrls.get(imageNames.get(imageIndex)) + imageNames.get(imageIndex);
                            }
                        }
                        // A name missing from the image map is treated as a PDF. The text before
                        // the first "-", with ".jpg" removed, gets ".pdf" appended: "menu-p1.jpg"
                        // and "menu.jpg" both give "menu.pdf". Only the first name is used, so
                        // every entry in the list maps to one PDF.
                        if (imageKeyUrl == null) {
                            String[] tmpStrArr = imageNames.get(0).split("-");
                            if(tmpStrArr[0].contains(".jpg")) {
                                tmpStrArr[0] = tmpStrArr[0].substring(0, tmpStrArr[0].length() - 4);
                            }
                            pdfFileName = tmpStrArr[0] + ".pdf";
                            if(this.isHotelOwner) {
                                // PDF URLs are looked up only in the language-specific maps, hotel
                                // or city according to ownership, and are prefixed with the remote
                                // media base URL.
                                if(container.hotelLangMediaUrls != null && container.hotelLangMediaUrls.containsKey(pdfFileName)) {
                                    pdfKeyUrl = "https://media.example/pub" + container.hotelLangMediaUrls.get(pdfFileName) + pdfFileName;
                                }
                            } else {
                                if(container.cityLangMediaUrls != null && container.cityLangMediaUrls.containsKey(pdfFileName)) {
                                    pdfKeyUrl = "https://media.example/pub" + container.cityLangMediaUrls.get(pdfFileName) + pdfFileName;
                                }
                            }
                            if (pdfKeyUrl == null)
                            {
                                showToast(getResources().getString(R.string.object_not_found));
                            }
                        }
                    }

                    // An image is shown straight away with its page counter, and the
                    // save-and-share row is made visible.
                    if (imageKeyUrl != null)
                    {
                        if(zoomImageView != null) {
                            zoomImageView.setImageDrawable(AppData.getInstance().getImageByName(imageKeyUrl, zoomImageView));
                        }
                        String pageVal = "" + (imageIndex + 1) + " / " + imageNames.size();
                        pageNumberTextView.setText(pageVal);
                        pageNumberTextView.setShadowLayer(10.0f, 5.0f, 5.0f, getResources().getColor(R.color.color_black));
                        pageNumberTextView.invalidate();
                        ((LinearLayout) findViewById(R.id.saveAndShare_LL)).setVisibility(View.VISIBLE);
                    } else if(pdfKeyUrl != null) {
                        // The local PDF lives in the language-specific folder: the city folder by
                        // default, or the hotel folder for hotel-owned nodes.
                        String mediaSubFolder = "city_" + AppPreferences.getInstance().getDestinationId() + "_" + AppPreferences.getInstance().getDestinationLanguage();
                        if(this.isHotelOwner) {
                            mediaSubFolder = "hotel_" + AppPreferences.getInstance().getHotelId() + "_" + AppPreferences.getInstance().getHotelLanguage();
                        }
                        String localPath = AppState.getStoragePath() + File.separator + mediaSubFolder + File.separator + pdfFileName;
                        File pdfFileOnDisk = new File(localPath);
                        // A missing or empty local file sends the PDF through the cache folder,
                        // either downloading it or reusing a finished download.
                        if(!pdfFileOnDisk.exists() || pdfFileOnDisk.length() <= 0) {
                            final String finalPdfFileName = pdfFileName;
                            final String finalPdfKeyUrl = pdfKeyUrl;
                            // Streams the PDF into "<name>_" inside RESTImageCache. After every
                            // block it stores the percentage in the shared counter. In finally, a
                            // counter at 100 or more makes it rename the file without the trailing
                            // underscore and record the creation time in the "pdfCreateTime" map
                            // that cleanPdfCache reads.
                            Runnable getAudioFileRunnable = new Runnable() {
                                public void run() {
                                    BufferedInputStream bis = null;
                                    BufferedOutputStream bos = null;
                                    HttpURLConnection connection = null;
                                    String tmpPath = AppState.getStoragePath() + File.separator + "RESTImageCache" + File.separator + finalPdfFileName + "_";
                                    try {
                                        URL url = new URL(finalPdfKeyUrl);
                                        connection = (HttpURLConnection) url.openConnection();
                                        int fileLength = connection.getContentLength();
                                        // Free space and file size are both converted to whole
                                        // megabytes, and at least 20 MB must remain after the
                                        // download. With 500 MB free and a 30 MB file, 470 remain
                                        // and the download continues; with 40 free and 25 needed
                                        // only 15 remain, so message 4 is sent instead.
                                        long freeInternalSpaceBytes = (long)((long)new File(AppState.getStoragePath()).getFreeSpace() / (1024.0f * 1024.0f));
                                        long bytesToMegaBytes = (long)((float)fileLength / (1024.0f * 1024.0f));
                                        long mempol = freeInternalSpaceBytes - bytesToMegaBytes;
                                        if(mempol < (long)20) {
                                            if (pdfHandler != null) {
                                                pdfHandler.sendEmptyMessage(4);
                                            }
                                            return;
                                        }
                                        // An existing counter is reused, so another screen polling
                                        // the same file sees this download's progress.
                                        AtomicInteger atomicInt = AppData.getInstance().getLoadedPdfProgress(finalPdfFileName);
                                        if(atomicInt == null) {
                                            atomicInt = new AtomicInteger(0);
                                            AppData.getInstance().setLoadedPdfProgress(finalPdfFileName, atomicInt);
                                        }
                                        int blockSize = 100000;
                                        bis = new BufferedInputStream(connection.getInputStream());
                                        bos = new BufferedOutputStream(new FileOutputStream(tmpPath), 100000);
                                        byte[] buffer = new byte[blockSize];
                                        long total = 0;
                                        int count;
                                        while ((count = bis.read(buffer, 0, blockSize)) >= 0) {
                                            total += count;
                                            // Progress is total over length times 100, truncated,
                                            // so 250000 of 1000000 bytes stores 25.
                                            AppData.getInstance().getLoadedPdfProgress(finalPdfFileName).set((int)(total / (double)fileLength * 100));
                                            bos.write(buffer, 0, count);
                                        }
                                    } catch (Exception ex) {
                                        Logger2.error("HotelInfoInformationActivity", "Exception!!!", ex);
                                    } finally {
                                        try {
                                            if (bos != null) {
                                                bos.close();
                                            }
                                        } catch (Exception ignore) {
                                        }
                                        try {
                                            if (bis != null) {
                                                bis.close();
                                            }
                                        } catch (Exception ignore) {
                                        }
                                        if (connection != null) {
                                            connection.disconnect();
                                        }
                                        AtomicInteger atomBool = AppData.getInstance().getLoadedPdfProgress(finalPdfFileName);
                                        if(atomBool != null && atomBool.get() >= 100) {
                                            try {
                                                File f = new File(tmpPath);
                                                // The final name is the temporary path without its
                                                // last character, the underscore appended above.
                                                File dest = new File(tmpPath.substring(0, tmpPath.length() - 1));
                                                f.renameTo(dest);
                                                Map<String, String> pdfCreateTime = AppPreferences.instance.getJsonMap("pdfCreateTime");
                                                pdfCreateTime.put(finalPdfFileName, "" + System.currentTimeMillis());
                                                AppPreferences.instance.putJsonMap(pdfCreateTime, "pdfCreateTime");
                                            } catch (Exception | Error e){
                                                Logger2.error("HotelInfoInformationActivity", "Exception!!!", e);
                                            }
                                        }
                                    }
                                }
                            };
                            // Three cases follow. With zero progress and no cached file, a stale
                            // temporary file is deleted and a new download starts. With progress
                            // between 1 and 99, another download is already running, so this only
                            // polls. Otherwise a cached file is opened, and a missing one ends in
                            // a toast.
                            try {
                                String cachePath = AppState.getStoragePath() + File.separator + "RESTImageCache" + File.separator + pdfFileName;
                                File cacheFile = new File(cachePath);
                                File cacheFileTmp = new File(cachePath + "_");
                                AtomicInteger progress = AppData.getInstance().getLoadedPdfProgress(pdfFileName);
                                int prog = 0;
                                if(progress != null) {
                                    prog = progress.get();
                                }
                                if(prog == 0 && !cacheFile.exists())
                                {
                                    if(cacheFileTmp.exists()) {
                                        if (!cacheFileTmp.delete()) {
                                            cacheFileTmp.deleteOnExit();
                                        }
                                    }
                                    if(AppState.instance.isNetworkAvailable()) {
                                        // Each download gets its own HandlerThread named after the
                                        // file. Its handler reacts only to message 4, hiding the
                                        // progress text, stopping the timer and showing a memory
                                        // dialog on the UI thread.
                                        HandlerThread thread = new HandlerThread(pdfFileName);
                                        thread.start();
                                        pdfHandler = new Handler(thread.getLooper()) {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                if (msg.what == 4) {
                                                    try {
                                                        activity.runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                progressTextView = (TextView) findViewById(R.id.loadPdfProgress);
                                                                if(progressTextView != null) {
                                                                    progressTextView.setVisibility(View.GONE);
                                                                }
                                                                if (progressTimer != null) {
                                                                    progressTimer.cancel();
                                                                    progressTimer = null;
                                                                }
                                                                String info = getString(R.string.insufficient_memory);
                                                                Dialog dialog = AlertDialogBuilder.instance.buildWithPositive(activity, getString(R.string.memory_check), info,
                                                                        getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                            }
                                                                        });
                                                                dialog.setCanceledOnTouchOutside(false);
                                                                dialog.show();
                                                            }
                                                        });
                                                    } catch (Exception ex) {
                                                        Logger2.error("HotelInfoInformationActivity", "Exception!!!", ex);
                                                    }
                                                }
                                            }
                                        };
                                        // The download is posted to that thread, and the progress
                                        // label is shown before polling starts so the first tick
                                        // has a view to write to.
                                        pdfHandler.post(getAudioFileRunnable);
                                        progressTextView = (TextView) findViewById(R.id.loadPdfProgress);
                                        progressTextView.setVisibility(View.VISIBLE);
                                        getPdfLoadProgress(pdfFileName);
                                    } else {
                                        String info = getResources().getString(R.string.network_unavailable);
                                        showToast(info);
                                    }
                                } else if(prog > 0 && prog < 100 && !cacheFile.exists())
                                {
                                    progressTextView = (TextView) findViewById(R.id.loadPdfProgress);
                                    progressTextView.setVisibility(View.VISIBLE);
                                    getPdfLoadProgress(pdfFileName);
                                } else {
                                    if(cacheFile.exists()) {
                                        // A finished cached copy is opened read-only, and the
                                        // current page is rendered right away.
                                        ParcelFileDescriptor fd = ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_ONLY);
                                        pdfRenderer = new PdfRenderer(fd);
                                        showPdfPage();
                                    } else {
                                        String info = getString(R.string.something_went_wrong);
                                        showToast(info);
                                    }
                                }
                            } catch (Exception ex) {
                                Logger2.error("HotelInfoInformationActivity", "Exception!!!", ex);
                            }
                        } else {
                            try {
                                // A file already in the permanent media folder is opened directly
                                // without using the cache.
                                ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdfFileOnDisk, ParcelFileDescriptor.MODE_READ_ONLY);
                                pdfRenderer = new PdfRenderer(fd);
                                showPdfPage();
                            } catch (Exception ex) {
                                Logger2.error("HotelInfoInformationActivity", "Exception!!!", ex);
                            }
                        }
                    }
                    // The pager branch returns here, so none of the text-page setup below runs.
                    return;
                }
                // Pager content in a detail layout starts a fresh copy of this activity with the
                // same extras and forcedZeroLayout set, then finishes so Back does not come back
                // to this instance.
                Intent intent = new Intent(this, HotelInfoInformationActivity.class);
                Bundle b = new Bundle();
                if (nodeId != null)
                {
                    b.putString("nodeId", nodeId);
                }
                if (poiId != null)
                {
                    b.putString("poiId", poiId);
                }
                if (docNumber != null)
                {
                    b.putString("documentNumber", docNumber);
                }
                b.putInt("node_image_index", imageIndex);
                b.putInt("button_code", buttonCode);
                if (imageNames != null) {
                    // Copied into a new ArrayList because the bundle method takes that concrete
                    // type.
                    b.putStringArrayList("imagesList", new ArrayList<>(imageNames));
                }
                if(jsonNode != null) {
                    b.putString("json_node", jsonNode);
                }
                if(ownerId != null) {
                    b.putString("owner_id", ownerId);
                }
                b.putBoolean("forcedZeroLayout", true);
                intent.putExtras(b);
                startActivity(intent);
                finish();
                return;
            }

            if (node != null)
            {
                // Text-page mode starts here; it is only reachable with a resolved node.
                this.isCityNode = AppData.getInstance().isCityNode(node.getId());
                this.isRecording = AppData.getInstance().isShowPlay();
                if(node.getOwnerType() != null && node.getOwnerType().equals("HTL")) {
                    // A hotel-owned node turns on the play control when the item with id "poi" has
                    // audio files.
                    PoiItem p0iItem = AppData.getInstance().getPoiById("poi");
                    if(p0iItem != null && !p0iItem.getAudioFiles().isEmpty()) {
                        this.isRecording = true;
                        AppData.getInstance().setShowPlay(true);
                    }
                }

                // Services list: after recreation the retained fragment tagged "777" is
                // reattached; otherwise a new one is added when a non-empty services cache exists
                // or the network is up. Hotel-owned nodes never show services.
                if (!isHotelOwner)
                {
                    if (savedInstanceState != null) {
                        try
                        {
                            // A missing fragment makes the cast or field write throw, and the
                            // exception is ignored.
                            serviceListFragment = (ServicesListFragment) getSupportFragmentManager().findFragmentByTag("777");
                            serviceListFragment.activity = this;
                        } catch (Exception e) {}
                    } else {
                        String urlLocal = AppState.getStoragePath() + File.separator + "servicesCache.json";
                        File cacheFile = new File(urlLocal);
                        if (cacheFile.exists() && cacheFile.length() != 0 || AppState.instance.isNetworkAvailable()) {
                            serviceListFragment = new ServicesListFragment();
                            serviceListFragment.activity = this;
                            serviceListFragment.setRetainInstance(true);
                            serviceListFragment.cacheFile = cacheFile;
                            androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.add(R.id.serviceListContainer, serviceListFragment, "777");
                            ft.commit();
                        } else {
                            showServices = false;
                        }
                    }
                } else {
                    showServices = false;
                }

                setupToolbar(node.getName());
                // Detail variants show the name inside the page instead, so the toolbar title is
                // cleared, the home icon is tinted white and the toolbar backgrounds are removed.
                if (layoutVariant == 1 || layoutVariant == 2) {
                    getTitleView().setText("");
                    ImageView home = ((ImageView) findViewById(R.id.home));
                    if (home != null) {
                        home.setColorFilter(Color.argb(255, 255, 255, 255));
                    }
                }
                RelativeLayout actionBar =(RelativeLayout)findViewById(R.id.app_actionbar);
                if(actionBar != null && (layoutVariant == 1 || layoutVariant == 2)) {
                    actionBar.setBackground(null);
                }

                LinearLayout backButton = (LinearLayout)findViewById(R.id.back_toolbarLL);
                if(backButton != null && (layoutVariant == 1 || layoutVariant == 2)) {
                    backButton.setBackground(null);
                }

                LinearLayout playButton = (LinearLayout)findViewById(R.id.playLL);
                if(playButton != null && (layoutVariant == 1 || layoutVariant == 2)) {
                    playButton.setBackground(null);
                }

                LinearLayout homeButton = (LinearLayout)findViewById(R.id.homeLL);
                if(homeButton != null && (layoutVariant == 1 || layoutVariant == 2)) {
                    homeButton.setBackground(null);
                }

                LinearLayout buttonsMenuLL = (LinearLayout)findViewById(R.id.buttonsMenuLL);
                if(buttonsMenuLL != null && (layoutVariant == 1 || layoutVariant == 2)) {
                    buttonsMenuLL.setBackground(null);
                }

                ImageView leftArrow = (ImageView)findViewById(R.id.iconsLLPanelLeftArrow);
                ImageView rightArrow = (ImageView)findViewById(R.id.iconsLLPanelRightArrow);
                // The strip arrows stay hidden for LOCATION nodes, with fewer than two photos, or
                // with two photos on screenSizeType 2 in landscape. Otherwise this activity's
                // onTouch drives them.
                if(leftArrow != null && rightArrow != null) {
                    int ori = getResources().getConfiguration().orientation;
                    int num = photos.size();
                    if((node.getType() != null && node.getType().equals(IHotelNode.NODE_TYPE.LOCATION.name())) || num < 2) {
                        leftArrow.setVisibility(View.GONE);
                        rightArrow.setVisibility(View.GONE);
                    } else if(num < 3 && screenSizeType == 2 && ori == Configuration.ORIENTATION_LANDSCAPE) {
                        leftArrow.setVisibility(View.GONE);
                        rightArrow.setVisibility(View.GONE);
                    } else {
                        leftArrow.setVisibility(View.VISIBLE);
                        rightArrow.setVisibility(View.VISIBLE);

                        // интерактивный показ картинок
                        leftArrow.setOnTouchListener(this);
                        rightArrow.setOnTouchListener(this);
                    }
                }

                // The text page is shown when there is a description, quiz data or a notification
                // payload; otherwise the activity finishes and opens the image viewer at the first
                // image.
                if ((description != null && !description.isEmpty()) || hasUserProfile || jsonNode != null) {
                    if(nodeScrollView != null) {
                        nodeScrollView.setVisibility(View.VISIBLE);
                        nodeScrollView.post(new Runnable() {
                            public void run() {
                                nodeScrollView.fullScroll(ScrollView.FOCUS_UP);
                            }
                        });
                    }
                    // Sizes in sp: 16 by default, 18 for screenSizeType 1 and 22 for
                    // screenSizeType 2.
                    infoTextView.setTextSize(16);
                    if(screenSizeType == 1) {
                        infoTextView.setTextSize(18);
                    } else if(screenSizeType == 2) {
                        infoTextView.setTextSize(22);
                    }

                    if(description == null) {
                        description = "";
                    }
                    // Detail variants put the node name at the top as a heading.
                    String htmlData = "<html><body bgcolor=#F1F1F1>" + description + "</body></html>";
                    if(layoutVariant == 1 || layoutVariant == 2) {
                        htmlData = "<html><body><h1>" + node.getName() + "</h1>" + description + "</body></html>";
                    }
                    // Entities are expanded before parsing so the parser sees real characters and
                    // any escaped tags.
                    htmlData = replaceHtmlEntities(htmlData);

                    // On Android N and later the mode flag is required; FROM_HTML_MODE_LEGACY
                    // keeps the behaviour of the older one-argument call.
                    final Spanned spannedAnswers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(htmlData, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(htmlData);
                    mapObjects = node.getMapObjects();

                    // Each internal reference maps a piece of visible text to a target written as
                    // "poi:", "node:" or "route:". Only the first occurrence of the text is
                    // linked, and it is found in the parsed plain text so positions match what is
                    // displayed.
                    final Map<String, String> internalRefs = node.getInternalRefs();
                    if(internalRefs != null && !internalRefs.isEmpty()) {
                        final SpannableString spannableString = new SpannableString(spannedAnswers);
                        for(final String key: internalRefs.keySet()) {
                            final int start = spannedAnswers.toString().indexOf(key);
                            final int end = start + key.length();
                            // Skips a key that is not found (index -1) and also a key found at the
                            // very start of the text.
                            if(start <= 0) {
                                continue;
                            }
                            final String value = internalRefs.get(key);
                            if(value != null) {
                                if(value.startsWith("poi:")) {
                                    // A POI link recolours itself violet once clicked, then opens
                                    // the web, business or standard POI screen according to the
                                    // POI's view type, with the link text as title. An unknown id
                                    // shows a toast and clears lastClickedId so the same link can
                                    // be tried again.
                                    spannableString.setSpan(new ClickableSpan() {
                                        public void onClick(View view) {
                                            final long clickTime = SystemClock.uptimeMillis();
                                            String id = value.substring(4);
                                            if(id.isEmpty()) {
                                                return;
                                            }
                                            // Debounce: with an accepted click at 4500 ms uptime,
                                            // a click at 5000 is ignored, while one at 5600 is
                                            // accepted if its target differs.
                                            if (clickTime > lastClickTime + 1000L) {
                                                if (lastClickedId == null || !lastClickedId.equals(id)) {
                                                    try {
                                                        lastClickTime = clickTime;
                                                        lastClickedId = id;

                                                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_violet)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                        infoTextView.setText(spannableString);
                                                        PoiItem poiItem = AppData.getInstance().getPoiById(id);
                                                        if (poiItem != null && poiItem.poi != null) {
                                                            Intent intent = null;
                                                            if(poiItem.poi.getViewType() == PoiViewType.web) {
                                                                intent = new Intent(HotelInfoInformationActivity.this, HotelInfoPOIHtmlOfflineActivity.class);
                                                                Bundle b = new Bundle();
                                                                b.putString("poiId", id);
                                                                b.putString("activityTitle", key);
                                                                intent.putExtras(b);
                                                            } else if(poiItem.poi.getViewType() == PoiViewType.business) {
                                                                intent = new Intent(HotelInfoInformationActivity.this, HotelInfoPOIBusinessActivity.class);
                                                                Bundle b = new Bundle();
                                                                b.putString("poiId", id);
                                                                b.putString("activityTitle", key);
                                                                intent.putExtras(b);
                                                            } else {
                                                                intent = new Intent(HotelInfoInformationActivity.this, HotelInfoPOIActivity.class);
                                                                Bundle b = new Bundle();
                                                                b.putString("poiId", id);
                                                                b.putString("activityTitle", key);
                                                                intent.putExtras(b);
                                                            }
                                                            startActivity(intent);
                                                        } else {
                                                            showToast(getResources().getString(R.string.object_not_found));
                                                            lastClickedId = null;
                                                        }
                                                    } catch (Exception ex) {
                                                        Logger2.error("HotelInfoInformationActivity", "Opening a poi: ", ex);
                                                        showToast(getResources().getString(R.string.something_went_wrong));
                                                        lastClickedId = null;
                                                    }
                                                }
                                            }

                                        }
                                    }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_button_blue)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else if(value.startsWith("node:")) {
                                    // A node link opens ad details for an ad id, or the offers
                                    // list for the offers root. Any other id opens the node unless
                                    // it is a FastMapActivity node, which falls through to the
                                    // not-found toast.
                                    spannableString.setSpan(new ClickableSpan() {
                                        public void onClick(View view) {
                                            final long clickTime = SystemClock.uptimeMillis();
                                            String id = value.substring(5);
                                            if(id.isEmpty()) {
                                                return;
                                            }
                                            if (clickTime > lastClickTime + 1000L) {
                                                if (lastClickedId == null || !lastClickedId.equals(id)) {
                                                    try {
                                                        lastClickTime = clickTime;
                                                        lastClickedId = id;

                                                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_violet)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                        infoTextView.setText(spannableString);

                                                        if(AdsManager.getInstance().findAdById(id) != null) {
                                                            openAdDetails(id);
                                                        } else {
                                                            if(id.equals(AppData.getInstance().getOffersRootNodeId())) {
                                                                showOffers();
                                                            } else {
                                                                Node node2 = AppData.getInstance().getNodeById(id);
                                                                if (node2 != null && (node2.getActivityClassName() == null || (node2.getActivityClassName() != null && !node2.getActivityClassName().equals(".FastMapActivity")))) {
                                                                    // A node with a location also becomes the current
                                                                    // subdestination before it opens.
                                                                    if (node2.getLocation() != null) {
                                                                        AppData.getInstance().setCurrentSubdestinationId(id);
                                                                    }
                                                                    HashMap<String, Object> params = new HashMap<>();
                                                                    HashMap<String, Object> linksParams = new HashMap<>();
                                                                    // An empty params map is assigned first when the
                                                                    // node has none.
                                                                    if(node2.getParams() == null) {
                                                                        node2.setParams(linksParams);
                                                                    }
                                                                    // INFO nodes built from an attachment reopen this
                                                                    // activity on attachment "0"; other nodes set the
                                                                    // background node and open through openNode.
                                                                    if(IHotelNode.NODE_TYPE.INFO.name().equals(node2.getType()) && node2.isFromAttachment()) {
                                                                        params.put("nodeId", node2.getId());
                                                                        params.put("documentNumber", "0");
                                                                        params.put("activityTitle", node2.getName());
                                                                        openActivityNode(".hotels.HotelInfoInformationActivity", params);
                                                                    } else {
                                                                        setBackgroundNodeId(node2);
                                                                        Node showNode = node2;
                                                                        if(node2.getId().equals(AppData.getInstance().getOffersRootNodeId()) && AppData.getInstance().getCurrentSubdestinationId() != null && !AppData.getInstance().getCurrentSubdestinationId().equals(id)) {
                                                                            showNode = AdsManager.getInstance().createOffersNode(node2);
                                                                        }
                                                                        openNode(showNode);
                                                                    }
                                                                } else {
                                                                    showToast(getResources().getString(R.string.object_not_found));
                                                                    lastClickedId = null;
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception ex) {
                                                        Logger2.error("HotelInfoInformationActivity", "Opening a node: ", ex);
                                                        showToast(getResources().getString(R.string.something_went_wrong));
                                                        lastClickedId = null;
                                                    }
                                                }
                                            }

                                        }
                                    }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_button_blue)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else if(value.startsWith("route:")) {
                                    // Route values are comma-separated: the first part loses its
                                    // six-character "route:" prefix and each later part loses four
                                    // characters. "route:r7,poi:p1,poi:p2" gives route "r7" and
                                    // points [p1, p2]; a malformed value drops the route.
                                    final List<String> poisList = new ArrayList<>();
                                    String routeId = null;
                                    try {
                                        String[] subIds = value.split(",");
                                        for (int i = 0; i < subIds.length; i++) {
                                            if (i == 0) {
                                                routeId = subIds[0].substring(6);
                                            } else { // узлы точки маршрута
                                                String pointId = subIds[i].substring(4);
                                                poisList.add(pointId);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        routeId = null;
                                    }

                                    if(routeId != null && !routeId.isEmpty()) {
                                        // The string-to-integer route table is built before the
                                        // lookup, and only a route with a positive integer id
                                        // becomes a link.
                                        AppData.getInstance().setRoutesStringIdsToIntegers();
                                        final Integer routeIntegerId = (Integer) AppData.getInstance().getRoutesStringIdsToIntegers().get(routeId);
                                        if(routeIntegerId != null && routeIntegerId > 0) {
                                            final String finalRouteId = routeId;
                                            spannableString.setSpan(new ClickableSpan() {
                                                public void onClick(View view) {
                                                    final long clickTime = SystemClock.uptimeMillis();
                                                    if (clickTime > lastClickTime + 1000L) {
                                                        if (lastClickedId == null || !lastClickedId.equals(finalRouteId)) {
                                                            try {
                                                                lastClickTime = clickTime;
                                                                lastClickedId = finalRouteId;

                                                                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_violet)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                                infoTextView.setText(spannableString);
                                                                HashMap<String, Object> params = new HashMap<>();
                                                                if(!poisList.isEmpty()) {
                                                                    params.put("poiList", poisList);
                                                                }
                                                                params.put("key_route_id", routeIntegerId);
                                                                openActivityNode(".FastMapActivity", params);
                                                            } catch (Exception ex) {
                                                                Logger2.error("HotelInfoInformationActivity", "Opening a route: ", ex);
                                                                showToast(getResources().getString(R.string.something_went_wrong));
                                                                lastClickedId = null;
                                                            }
                                                        }
                                                    }

                                                }
                                            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_button_blue)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                    }
                                }
                            }
                        }
                        infoTextView.setText(spannableString);
                    } else {
                        infoTextView.setText(spannedAnswers);
                    }

                    // Quiz results: the value lists question node ids separated by commas. Each
                    // known node adds its name as a heading plus a verdict, and qNumber counts the
                    // answers judged correct.
                    String userProfileCorrectAnswers = node.getUserProfileCorrectAnswers();
                    if(userProfileCorrectAnswers != null && !userProfileCorrectAnswers.isEmpty()) {
                        int validAnswersCount = 0;
                        // The amount may arrive as Integer or as Double, for example 3.0 from
                        // JSON. The ClassCastException path unboxes it as double and truncates, so
                        // 3.0 becomes 3.
                        try {
                            validAnswersCount = (int) node.getLink().getParams().get("validQuestionsAmount");
                        } catch (ClassCastException e) {
                            try {
                                validAnswersCount = (int)(double) node.getLink().getParams().get("validQuestionsAmount");
                            } catch (Exception e2) {
                                Logger2.error("HotelInfoInformationActivity", "Exception!!!", e2);
                            }
                        } catch (Exception e) {
                            Logger2.error("HotelInfoInformationActivity", "Exception!!!", e);
                        }
                        StringBuilder answersBuilder = new StringBuilder();
                        Map<String, String> skippedQuestions = QuestionsHelper.getSkipped();
                        Map<String, String> answeredQuestions = QuestionsHelper.getAnswered();
                        String[] answers = userProfileCorrectAnswers.split(",");
                        int qNumber = 0;
                        for (String answer: answers) {
                            Node answerNode = AppData.getInstance().getNodeById(answer);
                            if(answerNode != null) {
                                answersBuilder.append("<h3>");
                                answersBuilder.append(answerNode.getName());
                                answersBuilder.append("</h3>");
                                String skipped = skippedQuestions.get(answer);
                                String answered = answeredQuestions.get(answer);
                                // Verdicts: answered "passed_with_ok" counts as correct;
                                // "passed_with_fail" or "not_passed" reads as not correct. A
                                // "canceled" skip defers to the answer. A "passed" skip with an
                                // answer compares the timestamps after ':' and marks not correct
                                // only when the skip is later, without counting either way. A
                                // "passed" skip alone, or no record at all, reads as not correct.
                                if(skipped != null || answered != null) {
                                    if(skipped == null || (skipped != null && answered != null)) {
                                        if(skipped == null) {
                                            if(answered.startsWith("passed_with_ok")) {
                                                qNumber++;
                                                answersBuilder.append("<p>");
                                                answersBuilder.append(getResources().getString(R.string.page_passed_ok));
                                                answersBuilder.append("<br><i>");
                                                answersBuilder.append(getResources().getString(R.string.correct));
                                                answersBuilder.append("</i>");
                                                answersBuilder.append("</p>");
                                            } else if(answered.startsWith("passed_with_fail") || answered.startsWith("not_passed")) { //если данный ответ не входит в коллекцию правильных ответов ноды
                                                answersBuilder.append("<p>");
                                                answersBuilder.append("<i>");
                                                answersBuilder.append(getResources().getString(R.string.not_correct));
                                                answersBuilder.append("</i>");
                                                answersBuilder.append("</p>");
                                            }
                                        } else {
                                            if (skipped.startsWith("canceled")) {
                                                if(answered.startsWith("passed_with_ok")) {
                                                    qNumber++;
                                                    answersBuilder.append("<p>");
                                                    answersBuilder.append(getResources().getString(R.string.page_passed_ok));
                                                    answersBuilder.append("<br><i>");
                                                    answersBuilder.append(getResources().getString(R.string.correct));
                                                    answersBuilder.append("</i>");
                                                    answersBuilder.append("</p>");
                                                } else if(answered.startsWith("passed_with_fail") || answered.startsWith("not_passed")) { //если данный ответ не входит в коллекцию правильных ответов ноды
                                                    answersBuilder.append("<p>");
                                                    answersBuilder.append("<i>");
                                                    answersBuilder.append(getResources().getString(R.string.not_correct));
                                                    answersBuilder.append("</i>");
                                                    answersBuilder.append("</p>");
                                                }
                                            } else if (skipped.startsWith("passed")) {
                                                try {
                                                    String[] strings = skipped.split(":");
                                                    // Both stored values are "<status>:<time>"; with
                                                    // skipped "passed:200" and answered
                                                    // "passed_with_ok:100", 200 > 100 gives not correct.
                                                    // Values without ':' throw and are only logged.
                                                    long ts = Long.parseLong(strings[1]);
                                                    strings = answered.split(":");
                                                    long ta = Long.parseLong(strings[1]);
                                                    if(ts > ta) {
                                                        answersBuilder.append("<p>");
                                                        answersBuilder.append("<i>");
                                                        answersBuilder.append(getResources().getString(R.string.not_correct));
                                                        answersBuilder.append("</i>");
                                                        answersBuilder.append("</p>");
                                                    }
                                                } catch (Exception e){
                                                    Logger2.error("HotelInfoInformationActivity", "Exception!!!", e);
                                                }

                                            }
                                        }
                                    } else if (skipped.startsWith("passed")) {
                                        answersBuilder.append("<p>");
                                        answersBuilder.append("<i>");
                                        answersBuilder.append(getResources().getString(R.string.not_correct));
                                        answersBuilder.append("</i>");
                                        answersBuilder.append("</p>");
                                    }
                                } else {
                                    answersBuilder.append("<p>");
                                    answersBuilder.append("<i>");
                                    answersBuilder.append(getResources().getString(R.string.not_correct));
                                    answersBuilder.append("</i>");
                                    answersBuilder.append("</p>");
                                }
                            }
                        }
                        String htmlDes = "<html><body bgcolor=#F1F1F1><br>" + answersBuilder + "</body></html>";
                        // Once enough correct answers are reached, the node description becomes a
                        // centred heading above the results. A description longer than 7
                        // characters loses one enclosing <p>...</p>, so "<p>Well done</p>" becomes
                        // "Well done"; a shorter one becomes empty.
                        if(validAnswersCount > 0 && qNumber >= validAnswersCount) {
                            String desc2 = node.getDescription();
                            if(desc2 != null && !desc2.isEmpty() && desc2.length() > 7) {
                                if(desc2.startsWith("<p>") && desc2.endsWith("</p>")){
                                    desc2 = desc2.substring(3, desc2.length() - 4);
                                }
                            } else {
                                desc2 = "";
                            }
                            desc2 = "<h2 style='text-align: center;'>" + desc2 + "</h2>";
                            htmlDes = "<html><body bgcolor=#F1F1F1>" + desc2 + answersBuilder + "</body></html>";
                        }

                        final Spanned spannedAnswers2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(htmlDes, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(htmlDes);
                        // This replaces the description text, clickable references included, with
                        // the results page.
                        infoTextView.setText(spannedAnswers2);

                        // кнопка приза, если приз для этой ноды ещё не сохранён
                        List<String> listLocalDBTable = SQLiteHelper.listOfTableNames(ResourceProvider.getLocalQuestionsInfoDBPath());
                        boolean isPrizeNotFound = true;
                        for (String tableName : listLocalDBTable) {
                            String id = node.getId();
                            int pos = node.getId().lastIndexOf("-");
                            if(pos > 0) {
                                id = node.getId().substring(pos + 1);
                            }
                            if(tableName != null && tableName.equals("localPrizeInfoForNode_" + id)) {
                                isPrizeNotFound = false;
                                break;
                            }
                        }
                        if(isPrizeNotFound && qNumber >= validAnswersCount && validAnswersCount > 0) {
                            CardView getPrizeLayout = (CardView) findViewById(R.id.check_yourself_CV);
                            TextView getPrizeButton = (TextView) findViewById(R.id.check_yourself_TV);
                            if(getPrizeLayout != null && getPrizeButton != null) {
                                getPrizeButton.setText(getResources().getString(R.string.prize_received));
                                getPrizeLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    infoTextView.setLinksClickable(true);
                    // The custom movement method lets the ClickableSpans above receive taps.
                    infoTextView.setMovementMethod(LinkClickMethod.withContext(this));

                    // isPaused here turns on the show-on-map button: the node has map objects, is
                    // a LOCATION while a hotel city is set, or is an INFO node with non-zero
                    // latitude and longitude.
                    if(mapObjects != null && !mapObjects.isEmpty()) {
                        isPaused = true;
                    } else if (node.getType() != null && node.getType().equals(IHotelNode.NODE_TYPE.LOCATION.name()) && AppPreferences.getInstance().getHotelCityId() != null) {
                        isPaused = true;
                        TextView info = (TextView)findViewById(R.id.buttonShowOnMapTV);
                        if(info != null) {
                            info.setText(getResources().getString(R.string.partner_on_map_2));
                        }
                    } else if (node.getType() != null && node.getType().equals(IHotelNode.NODE_TYPE.INFO.name()) && node.getLat() != 0 && node.getLng() != 0) {
                        isPaused = true;
                    }

                    if(node.getName() != null)
                    {
                        getTitleView().setText(node.getName());
                        if (layoutVariant == 1 || layoutVariant == 2) {
                            getTitleView().setText("");
                        }
                        adjustTitleSize();
                    }

                    // Display the photos as a horizontal list
                    if (AppData.getInstance().checkNodeImage(node))
                    {
                        imagesScrollView.setVisibility(View.VISIBLE);
                        int ind = 0;
                        for (String[] photo : photos)
                        {
                            View imageListItemView = null;
                            if(layoutVariant == 0) {
                                imageListItemView = LayoutInflater.from(this).inflate(R.layout.hotel_info_image_list_item, null);
                            } else if(layoutVariant == 1 || layoutVariant == 2) {
                                imageListItemView = LayoutInflater.from(this).inflate(R.layout.hotel_info_image_list_item_p, null);
                            }
                            if(imageListItemView == null) {
                                continue;
                            }

                            FrameLayout imageButton = (FrameLayout)imageListItemView.findViewById(R.id.hotelInfoPictureFL);
                            TextView infoText  =(TextView) imageListItemView.findViewById(R.id.information);
                            ImageView imageView = ((ImageView)imageListItemView.findViewById(R.id.hotelInfoPicture));

                            if(layoutVariant == 1 || layoutVariant == 2) {
                                LinearLayout.LayoutParams containerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                imageListItemView.setPadding(0, 0, 0, 0);
                                imageListItemView.setLayoutParams(containerLayout);
                                ImageView zoomIcon = (ImageView)imageListItemView.findViewById(R.id.zoomIcon);
                                if(zoomIcon != null) {
                                    zoomIcon.setVisibility(View.GONE);
                                }
                                containerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                imageButton.setPadding(0, 0, 0, 0);
                                imageButton.setLayoutParams(containerLayout);
                                imageView.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                                // A single photo in portrait fills the screen width in the detail
                                // layouts.
                                if(photos.size() == 1 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                    imageView.getLayoutParams().width = screenMetrics.widthPixels;
                                }
                                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                ((LinearLayout.LayoutParams) imageView.getLayoutParams()).weight = 1.0f;
                            }

                            // On the smallest screen type, a single portrait photo in the plain
                            // layout stretches the strip, its list and the image to the full
                            // screen width with FIT_XY.
                            if(screenSizeType == 0 && photos.size() == 1 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && layoutVariant == 0) {
                                RelativeLayout.LayoutParams containerLayout = new RelativeLayout.LayoutParams(screenMetrics.widthPixels, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                imagesScrollView.setLayoutParams(containerLayout);
                                imagesList.setLayoutParams(new FrameLayout.LayoutParams(screenMetrics.widthPixels, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(screenMetrics.widthPixels, LinearLayout.LayoutParams.WRAP_CONTENT);
                                imageButton.setPadding(0, 0, 0, 0);
                                imageButton.setLayoutParams(buttonLayoutParams);
                                FrameLayout.LayoutParams imageViewLayout = new FrameLayout.LayoutParams(screenMetrics.widthPixels, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                imageView.setLayoutParams(imageViewLayout);
                            }

                            String imageKeyUrl = null;
                            String mobileImageName = photo[AppData.ImageFilter.MOBILE.ordinal()];
                            int pos = mobileImageName.lastIndexOf('/');
                            if(pos >=0 && mobileImageName.length() > pos + 1) {
                                mobileImageName = mobileImageName.substring(pos + 1);
                            }
                            AppDataContainer container = AppData.getInstance().getContainer();
                            if(container != null) {
                                if(isHotelOwner) {
                                    if(container.hotelMediaUrls != null && container.hotelMediaUrls.containsKey(mobileImageName)) {
                                        imageKeyUrl = container.hotelMediaUrls.get(mobileImageName) + mobileImageName;
                                    }
                                } else {
                                    if(container.cityMediaUrls != null && container.cityMediaUrls.containsKey(mobileImageName)) {
                                        imageKeyUrl = container.cityMediaUrls.get(mobileImageName) + mobileImageName;
                                    }
                                }
                            }
                            if(imageKeyUrl == null) {
                                imageKeyUrl = "node/1/" + node.getId() + "/" + mobileImageName;
                            }
                            imageView.setImageDrawable(AppData.getInstance().getImageByName(imageKeyUrl, imageView));

                            // Captions appear only when not opened from a notification; tapping
                            // the caption shows its text as a toast.
                            if (jsonNode == null) {
                                String info = AppData.getInstance().getImageInfoByName(imageKeyUrl);
                                if(infoText != null && info != null) {
                                    infoText.setVisibility(View.VISIBLE);
                                    final String finalInfo = info;
                                    infoText.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ResourceIds.showToast(HotelInfoInformationActivity.this, finalInfo);
                                        }
                                    });
                                    if(screenSizeType > 0) {
                                        infoText.setTextSize(20);
                                    }
                                    if (layoutVariant == 1 || layoutVariant == 2) {
                                            // In detail variants the caption gets top and right
                                            // margins of 60 and 14 dp, or 90 and 26 on larger
                                            // screens; at density 3 that is 180 px and 42 px.
                                            float mar60 = 60f;
                                            float mar14 = 14f;
                                            if(screenSizeType > 0) {
                                                mar60 = 90f;
                                                mar14 = 26f;
                                            }
                                            int dpAsPixels60 = (int) (mar60 * screenMetrics.density);
                                            int dpAsPixels14 = (int) (mar14 * screenMetrics.density);
                                            ViewGroup.LayoutParams params2 = infoText.getLayoutParams();
                                            if (params2 instanceof ViewGroup.MarginLayoutParams) {
                                                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params2;
                                                marginParams.leftMargin = 0;
                                                marginParams.topMargin = dpAsPixels60;
                                                marginParams.rightMargin = dpAsPixels14;
                                                marginParams.bottomMargin = 0;
                                            }
                                        }
                                }
                            }

                            // The loop index is captured per item, so each tap opens the
                            // full-screen viewer at its own image.
                            final int index = ind;
                            imageButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    openImageViewer(index);
                                }
                            });

                            // In variant 1 the first photo's thumbnail becomes the page
                            // background: "x-mobile.jpg" and "x-tablet.jpg" both become
                            // "x-thumb.jpg".
                            if(layoutVariant == 1 && ind == 0) {
                                String imageUrl = imageKeyUrl;
                                imageUrl = imageUrl.replace("-mobile", "-thumb");
                                imageUrl = imageUrl.replace("-tablet", "-thumb");
                                // сменим картинку бэкграунда
                                ImageView bkgView = (ImageView)findViewById(R.id.activityBackground);
                                if(bkgView != null) {
                                    Drawable bkgImage = AppData.getInstance().getImageByName(imageUrl, bkgView);
                                    bkgView.setImageDrawable(bkgImage);
                                }
                            }

                            ind++;
                            imagesList.addView(imageListItemView);
                        }
                    }
                } else {
                    // With nothing to read, this screen closes and the image viewer opens at the
                    // first image in its place.
                    finish();
                    openImageViewer(0);
                }

                if(isPaused) {
                    CardView buttonShowOnMapCV = (CardView)findViewById(R.id.buttonShowOnMapCV);
                    if(buttonShowOnMapCV != null) {
                        buttonShowOnMapCV.setVisibility(View.VISIBLE);
                        adjustMapButton();
                    }
                }

                // Attachments are shown online when the node is hotel-owned or the network is up.
                // Offline, they are shown only when the city has a stored view mode other than
                // "online".
                attachedDocuments = node.getAttachments();
                attachments = attachedDocuments;

                if(attachments != null && !attachments.isEmpty() && recyclerView != null) {
                    boolean showOnline = false;
                    Map<String, String> citiesViewMode = AppPreferences.getInstance().getJsonMap("citiesViewMode");
                    String    cityId = AppPreferences.getInstance().getDestinationId();
                    if(isHotelOwner || AppState.instance.isNetworkAvailable()) {
                        showOnline = true;
                    } else {
                        if(citiesViewMode.get(cityId) != null && !citiesViewMode.get(cityId).equals("online")) {
                            showOnline = true;
                        }
                    }
                    if(showOnline) {
                        recyclerView.setVisibility(View.VISIBLE);
                        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                        HotelInfoImagesAdapter mAdapter = new HotelInfoImagesAdapter(this, attachments, isHotelOwner);
                        recyclerView.setAdapter(mAdapter);
                    }
                }
                // The first snapshot name becomes the video thumbnail. It is resolved through the
                // city map first and then the hotel map, falling back to the node path form.
                NodeDocWrapper docWrapper = (NodeDocWrapper)node;
                List<String[]> snapshotArr = docWrapper.getSnapshots();
                if(snapshotArr != null && snapshotArr.size() > 0 && snapshotArr.get(0) != null && snapshotArr.get(0).length > 0) {
                    try {
                        String imageKeyUrl = null;
                        AppDataContainer container = AppData.getInstance().getContainer();
                        if(container != null) {
                            if(container.cityMediaUrls != null && container.cityMediaUrls.containsKey(snapshotArr.get(0)[0])) {
                                imageKeyUrl = container.cityMediaUrls.get(snapshotArr.get(0)[0]) + snapshotArr.get(0)[0];
                            }
                            if(imageKeyUrl == null) {
                                if(container.hotelMediaUrls != null && container.hotelMediaUrls.containsKey(snapshotArr.get(0)[0])) {
                                    imageKeyUrl = container.hotelMediaUrls.get(snapshotArr.get(0)[0]) + snapshotArr.get(0)[0];
                                }
                            }
                        }

                        if(imageKeyUrl == null) {
                            imageKeyUrl = "node/1/" + nodeId + "/" + snapshotArr.get(0)[0];
                        }
                        if (videoImage != null) {
                            videoImage.setVisibility(View.VISIBLE);
                            videoImage.setImageDrawable(AppData.getInstance().getImageByName(imageKeyUrl, videoImage));
                        }
                    } catch (Exception ex) {
                        Logger2.error("HotelInfoInformationActivity", "Exception!!!", ex);
                    }
                }

                // The quiz button appears when the node carries questions.
                CardView checkYourselfButton = (CardView)findViewById(R.id.check_yourself_CV);
                List<Question> questionsList = node.getUserProfile();
                if(questionsList != null && !questionsList.isEmpty() && checkYourselfButton != null) {
                    // покажем где-то кнопку перехода в викторину
                    checkYourselfButton.setVisibility(View.VISIBLE);
                }
            }
        }

        // Installs the layout listener that keeps the text scrolled to the top.
        if(nodeScrollView != null) {
            setListenerToRootView();
        }
    }

    /**
     * Drops the programmatic text view and remembers "node:<id>" as the last page, except for
     * notification pages. The progress timer is stopped so it no longer posts to the destroyed
     * activity.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if(webContainer != null && infoTextView != null){
            webContainer.removeAllViews();
        }
        if(node != null && jsonNode == null) {
            AppPreferences.instance.setLastPageId("node:" + node.getId());
        }
        if(progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Pausing marks the user as touching, which stops auto-scrolling. A configuration change
     * returns at once, and a child screen opened from here consumes the childActivityOpened flag
     * once. Only a real exit toggles the background music, and only when music and the player are
     * both playing in hotel mode and the "poi" item has audio.
     */
    @Override
    public final void onPause()
    {
        super.onPause();
        isUserTouching = true;
        if (isChangingConfigurations())
        {
            return;
        }
        // Если текущий экземпляр открыт из данного Activity - не обрабатываем onPause
        if (childActivityOpened)
        {
            childActivityOpened = false;
            return;
        }
        // управление воспроизведением подложки
        if(AppData.getInstance().isBackroundMusicPlaying() && PoiPlayer.instance.isPlaying() && AppPreferences.instance.isHotelMode()
                && AppData.getInstance().getHotelInfo() != null && AppData.getInstance().isShowPlay()) {
            PoiItem p0iItem = AppData.getInstance().getPoiById("poi");
            if(p0iItem != null && !p0iItem.getAudioFiles().isEmpty()) {
                toggleBackgroundMusic();
            }
        }
    }

    /**
     * Offers push notifications for a hotel-owned page when the hotel has push enabled, the user
     * has neither accepted nor refused, and the network is up. A hotel in the must-be set is
     * subscribed silently; otherwise a yes/no dialog asks.
     */
    @Override
    public final void onStart() {
        super.onStart();
        lastClickedId = null;
        if(isHotelOwner && AppPreferences.instance.getHotelId() != null && AppData.getInstance().getHotelInfo() != null && AppData.getInstance().getHotelInfo().isPushEnabled() && isHotelOwner) {
            String hotelId = AppPreferences.instance.getHotelId();
            if(!AppPreferences.instance.getDisPushOwners().contains(hotelId)
                    && !AppPreferences.instance.getEnPushOwners().contains(hotelId)
                    && AppState.instance.isNetworkAvailable()
            ) {
                if(AppPreferences.instance.getMustBePushOwners().contains(hotelId)) {
                    FirebaseService.subscribe();
                } else {
                    String message = getString(R.string.receive_notifications_question) + " " +
                            AppPreferences.instance.getHotelName();
                    Dialog dialog = AlertDialogBuilder.instance.buildWithTwoButtons(this, "", message,
                            getString(R.string.answer_yes),
                            getString(R.string.answer_no),
                            new PushPermissionClickListener2(this),
                            new InformationResetClickListener(this),
                            R.layout.alert_dialog_3);
                    dialog.show();
                }
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    /**
     * Opens the node on a map. Offline, it goes on only when the current city is null or its
     * stored view mode is exactly "100". childActivityOpened is set before the branches so the
     * following onPause skips the music toggle.
     */
    public void showOnMapOrAnimation (final View view)
    {
        final String    cityId = AppPreferences.instance.getCityId();
        final String    hcityId = AppPreferences.instance.getHotelCityId();
        if (view != null && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
        {
            view.startAnimation(clickAnimation);
        }
        if(!AppState.instance.isNetworkAvailable()) {
            Map<String, String> citiesViewMode = AppPreferences.instance.getJsonMap("citiesViewMode");
            if(cityId != null && citiesViewMode.get(cityId) == null) {
                String info = getResources().getString(R.string.network_unavailable);
                showToast(info);
                return;
            }
            if(cityId != null && citiesViewMode.get(cityId) != null && !citiesViewMode.get(cityId).equals("100")) {
                String info = getResources().getString(R.string.network_unavailable);
                showToast(info);
                return;
            }
        }
        // Открываем любую другую активити, с которой возврат на данную
        childActivityOpened = true;
        // ноды типа location (с адресом отеля в том числе)
        if(node.getType() != null && node.getType().equals(IHotelNode.NODE_TYPE.LOCATION.name())) {
            // LOCATION nodes in the hotel's own city open the partner map only when the map button
            // was enabled; in any other city they always open it.
            if(cityId != null && cityId.equals(hcityId)) {
                if(isPaused) {
                    showPartnerOnMap(null);
                }
            } else {
                showPartnerOnMap(null);
            }
        } else if(mapObjects != null && !mapObjects.isEmpty()) {
            try {
                ArrayList<String> poisList = new ArrayList<>();
                String route = null;
                // Every "poi:" entry is collected and the last "route:" entry wins; without a
                // route that maps to a positive integer id only a toast is shown.
                for(String value: mapObjects) {
                    if(value.startsWith("poi:")) {
                        String id = value.substring(4);
                        poisList.add(id);
                    } else if(value.startsWith("route:")) {
                        route = value.substring(6);
                    }
                }
                if(route != null) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("poiList", poisList);
                    AppData.getInstance().setRoutesStringIdsToIntegers();
                    Integer routeId = (Integer) AppData.getInstance().getRoutesStringIdsToIntegers().get(route);
                    if(routeId != null && routeId > 0) {
                        params.put("key_route_id", routeId);
                        openActivityNode(".FastMapActivity", params);
                        return;
                    } else {
                        showToast(getResources().getString(R.string.object_not_found));
                    }
                } else {
                    showToast(getResources().getString(R.string.object_not_found));
                }
            } catch (Exception ex) {
                Logger2.error("HotelInfoInformationActivity", "Exception!!!", ex);
                showToast(getResources().getString(R.string.something_went_wrong));
            }
        } else if (node.getType() != null && node.getType().equals(IHotelNode.NODE_TYPE.INFO.name()) && node.getLat() != 0 && node.getLat() != 0 && isPaused) {
            // показать на Google Maps
            if (AppData.getInstance().getDestination() != null) {
                List<MapArea> maps = AppData.getInstance().getDestination().getMaps();
                if(maps != null && maps.size() > 0 && maps.get(0) != null) {
                    double lat = node.getLat();
                    double lng = node.getLng();
                    BoundingBox box = maps.get(0).getBoundingBox();
                    // The comparisons are strict, so a point exactly on an edge of the first map's
                    // bounding box counts as outside and goes to the external maps app.
                    boolean inCityBox = (lng < box.getEast() && lng > box.getWest() && lat < box.getNorth() && lat > box.getSouth());
                    if(!inCityBox) {
                        try {
                            Intent intent = null;
                            // For latitude 51.5 and longitude -0.12 the URI is
                            // "geo:51.5,-0.12?q=51.5,-0.12"; the query part places a pin at the
                            // same spot.
                            Uri uri = Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng);
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.setPackage("com.google.android.apps.maps");
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            } else {
                                showToast("Google Maps not found");
                            }
                        } catch (Exception ex){
                            Logger2.error("HotelInfoInformationActivity", "Exception!!!", ex);
                        }
                        return;
                    }
                }
            }

            // Points inside the city box open the in-app map with this node as the only item and
            // route id 0.
            HashMap<String, Object> params = new HashMap<>();
            ArrayList<String> pois = new ArrayList<>();
            pois.add(node.getId());
            params.put("nodeList", pois);
            params.put("key_route_id", 0);
            openActivityNode(".FastMapActivity", params);
        }
    }

    /**
     * Runs only online, so a deleted PDF can be downloaded again. Finished ".pdf" files with no
     * recorded time are deleted; recorded ones are deleted once older than 7200000 ms, two hours.
     * Created at 10:00 and checked at 12:30 is 9000000 ms, so the file goes. Each deletion also
     * drops its progress counter so the next open downloads afresh.
     */
    public final void cleanPdfCache() {
        if(!AppState.instance.isNetworkAvailable()) {
            return;
        }
        File cacheDir = new File(AppState.getStoragePath() + File.separator + "RESTImageCache");
        if(!cacheDir.exists()) {
            return;
        }
        Map<String, String> pdfCreateTime = AppPreferences.instance.getJsonMap("pdfCreateTime");
        long currentTime = System.currentTimeMillis();
        File[] files = cacheDir.listFiles();
        Objects.requireNonNull(files);
        for (File file : files) {
            try {
                String absolutePath = file.getAbsolutePath();
                // Files still downloading carry a ".pdf_" name and are skipped.
                if(!file.isDirectory() && absolutePath.contains(".pdf") && !absolutePath.contains(".pdf_")) {
                    String fileName = absolutePath.substring(absolutePath.lastIndexOf("/") + 1);
                    String createTime = pdfCreateTime.get(fileName);
                    if(createTime == null) {
                        // A file that cannot be deleted keeps its time and progress entries.
                        if(!file.delete()) {
                            continue;
                        }
                    } else {
                        // файлы старше двух часов удаляются
                        if(currentTime - Long.parseLong(createTime) <= 7200000L || !file.delete()) {
                            continue;
                        }
                        pdfCreateTime.remove(fileName);
                    }
                    AppData.getInstance().getLoadedPdfProgressMap().remove(fileName);
                }
            } catch (Exception ex) {
                Logger2.error("HotelInfoInformationActivity", "Exception!!!", ex);
            }
        }
        AppPreferences.instance.putJsonMap(pdfCreateTime, "pdfCreateTime");
        // A second pass reloads the stored times and drops entries whose file no longer exists,
        // together with their progress counters.
        Map<String, String> storedTimes = AppPreferences.instance.getJsonMap("pdfCreateTime");
        Iterator<String> iterator = storedTimes.keySet().iterator();
        while (iterator.hasNext()) {
            try {
                String fileName = iterator.next();
                if(!new File(AppState.getStoragePath() + File.separator + "RESTImageCache" + File.separator + fileName).exists()) {
                    iterator.remove();
                    AppData.getInstance().getLoadedPdfProgressMap().remove(fileName);
                }
            } catch (Exception ex) {
                Logger2.error("HotelInfoInformationActivity", "Exception!!!", ex);
            }
        }
        AppPreferences.instance.putJsonMap(storedTimes, "pdfCreateTime");
    }

    /**
     * Adapter callback for an attachment tap. docNumber is the attachment index as text, and the
     * same screen is reopened for that attachment with its name as title.
     */
    @Override
    public final void onViewTextChosen (View view, String docNumber)
    {
        HashMap<String, Object> params = new HashMap<>();
        params.put("nodeId", node.getId());
        params.put("documentNumber", docNumber);
        params.put("activityTitle", attachments.get(Integer.parseInt(docNumber)).getName());
        // Открываем любую другую активити, с которой возврат на данную
        childActivityOpened = true;
        openActivityNode(".hotels.HotelInfoInformationActivity", params);
    }

    /**
     * Strip arrows tagged "ipla" and "ipra" scroll while held. ACTION_DOWN starts a 3000 ms
     * animation of scrollX toward -3000 or toward 3000 past the content width; ACTION_UP cancels
     * it so scrolling stops on release. Every event is consumed.
     */
    @Override
    public final boolean onTouch(final View view, MotionEvent motionEvent)
    {
        int action = motionEvent.getAction();

        isUserTouching = true;
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            {
                if(isAnimating2) return true;

                if (view.getTag().equals("ipla")) {
                    scrollAnimator = ObjectAnimator.ofInt(imagesScrollView, "scrollX", -3000);
                    scrollAnimator.setDuration(3000);
                    scrollAnimator.start();
                } else {
                    if (view.getTag().equals("ipra")) {
                        try {
                            // When the strip has no child the width lookup throws, and a plain
                            // target of 3000 is used instead.
                            scrollAnimator = ObjectAnimator.ofInt(imagesScrollView, "scrollX", imagesScrollView.getChildAt(0).getWidth()+3000);
                        }
                        catch (Exception ex)
                        {
                            scrollAnimator = ObjectAnimator.ofInt(imagesScrollView, "scrollX", 3000);
                        }
                        scrollAnimator.setDuration(3000);
                        scrollAnimator.start();
                    }
                }
                isAnimating2 = true;
                return true;
            }
            case MotionEvent.ACTION_UP:
            {
                if (scrollAnimator != null) {
                    scrollAnimator.cancel();
                    scrollAnimator = null;
                }
                view.invalidate();
                isAnimating2 = false;
            }
            case MotionEvent.ACTION_CANCEL:
                return true;
        }
        return true;
    }

    /**
     * Starts a single one-second timer that shows the shared percentage on the UI thread, creating
     * a zero counter if none exists. At 100 or more it stops, hides the label and opens the cached
     * file at the current page. A second call while a timer runs does nothing.
     */
    public final void getPdfLoadProgress(final String pdfName) {
        if(progressTimer == null) {
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AtomicInteger progress = AppData.getInstance().getLoadedPdfProgress(pdfName);
                            int minutes = 0;
                            if(progress != null) {
                                minutes = progress.get();
                            } else {
                                progress = new AtomicInteger(0);
                                AppData.getInstance().setLoadedPdfProgress(pdfName, progress);
                            }
                            String loadedPercent = String.format(getString(R.string.loaded_percent), "" + minutes);
                            if(progressTextView != null) {
                                progressTextView.setText(loadedPercent + "%");
                                progressTextView.invalidate();
                            }

                            if(minutes >= 100) {
                                if(progressTimer != null) {
                                    progressTimer.cancel();
                                    progressTimer = null;
                                    if(progressTextView!=null) {
                                        progressTextView.setVisibility(View.GONE);
                                    }
                                    try {
                                        File cacheFile = new File(AppState.getStoragePath() + File.separator + "RESTImageCache" + File.separator + pdfName);
                                        ParcelFileDescriptor fd = ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_ONLY);
                                        pdfRenderer = new PdfRenderer(fd);
                                        showPdfPage();
                                    } catch (Exception ex){
                                        Logger2.error("HotelInfoInformationActivity", "Exception!!!", ex);
                                    }
                                }
                            }

                        }
                    });
                }
            }, 0, 1000);
        }
    }

    /**
     * Advances one page; updateImage or updatePdf wraps past the end back to the first page.
     */
    public void nextButtonClick(View view)
    {
        view.startAnimation(clickAnimation);
        imageIndex++;
        if(pdfRenderer == null) {
            updateImage();
        } else {
            updatePdf();
        }
    }

    /**
     * Back first closes a visible services list and stays on the page. Otherwise it resets the
     * zoom and sets childActivityOpened so the following onPause leaves the music alone.
     */
    @Override
    public final void onBackPressed()
    {
        FrameLayout serviceListContainer = (FrameLayout) findViewById(R.id.serviceListContainer);
        if (serviceListFragment != null && serviceListFragment.getView() != null && serviceListFragment.getView().getVisibility() == View.VISIBLE
                && serviceListContainer != null)
        {
            hideServiceList();
            return;
        }
        if (zoomImageView != null)
        {
            zoomImageView.resetZoom();
        }
        // Открываем любую другую активити, с которой возврат на данную
        childActivityOpened = true;
        super.onBackPressed();
    }

    /**
     * After rotation the visible pager image is fitted to the view's measured size.
     */
    @Override
    public final void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged (newConfig);

        if (zoomImageView == null)
        {
            return;
        }

        super.onConfigurationChanged(newConfig);
        if (zoomImageView.getVisibility() != View.VISIBLE)
        {
            return;
        }

        zoomImageView.fitImage(zoomImageView.getMeasuredWidth(), zoomImageView.getMeasuredHeight());
    }

    /**
     * Request codes 4 and 5 match the save and share permission requests. A grant resumes that
     * action and a denial shows a toast; other codes are ignored.
     */
    @Override
    public final void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult (requestCode, permissions, grantResults);

        if (requestCode == 4)
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                saveImageToGallery();
                return;
            }
        }
        else
        {
            if (requestCode != 5)
            {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                shareImage();
                return;
            }
        }
        showToast (getResources().getString (R.string.no_permission));
    }

    /**
     * Restores the page so a recreated pager reopens where it was.
     */
    @Override
    public final void onRestoreInstanceState (Bundle inState)
    {
        super.onRestoreInstanceState (inState);
        imageIndex = inState.getInt ("lastImageIndex", 0);
    }

    /**
     * Clears the touching flag so auto-scrolling may run again, and posts task 6 on the main
     * looper.
     */
    @Override
    public final void onResume()
    {
        super.onResume();
        isUserTouching = false;
        if(scrollHandler == null) {
            scrollHandler = new Handler(Looper.getMainLooper());
        }
        scrollHandler.post(new BackgroundTaskRunnable(this, 6));
    }

    @Override
    public final void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState (outState);
        outState.putInt ("lastImageIndex", imageIndex);
    }

    /**
     * Without stored correct answers the quiz opens for this node; otherwise a dialog about the
     * received prize offers continue or cancel.
     */
    public void checkYourself(View view)
    {
        if(node == null) return;

        String userProfileCorrectAnswers = node.getUserProfileCorrectAnswers();
        if(userProfileCorrectAnswers == null || (userProfileCorrectAnswers != null && userProfileCorrectAnswers.isEmpty())) {
            Intent intent = new Intent(this, QuestionsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("nodeIdWithQuestions", node.getId());
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            final String activityTitle = getString(R.string.prize_received_2);
            Dialog dialog = AlertDialogBuilder.instance.buildWithTwoButtons(this, "", activityTitle,
                    getString(R.string.going_on),
                    getString(android.R.string.cancel),
                    new DialogOptionListener(this, 1) ,
                    DialogCancelListener.INSTANCE,
                    R.layout.alert_dialog_3);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Sets childActivityOpened before going back so onPause skips the music toggle.
     */
    public void closePdf(View view)
    {
        if (view != null && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
        {
            view.startAnimation(clickAnimation);
        }
        childActivityOpened = true;
        onBackPressed();
    }

    public final boolean isInformationAssistant() {
        if (node == null) {
            return false;
        }
        return "informationassistant".equals(node.getId());
    }

    /**
     * Opens another copy of this activity on the node's images at the given index, in
     * "images_from_node" mode. This screen stays underneath.
     */
    public final void openImageViewer(int index) {
        Intent intent = new Intent(this, HotelInfoInformationActivity.class);
        Bundle b = new Bundle();

        b.putString("nodeId", node.getId());
        b.putInt("node_image_index", index);
        b.putString("documentNumber", "images_from_node");
        b.putString("activityTitle", node.getName());
        intent.putExtras(b);
        // Открываем любую другую активити, с которой возврат на данную
        childActivityOpened = true;

        startActivity(intent);
    }

    /**
     * Schedules its next step before scrolling: 300 ms after step 0, 7000 ms otherwise. Step k
     * scrolls to the left edge of item k in 5000 ms, or 200 ms at step 0. Past the last item it
     * returns to the start and resets the step. With three items the steps run 0, 1, 2, then back
     * to the start, and continue from step 1.
     */
    public final void autoScrollImages() {
        if(isUserTouching) {
            return;
        }
        scrollHandler.postDelayed(new ActionRunnable(this, 4), autoScrollStep == 0 ? 300 : 7000);

        LinearLayout imglsLayout = (LinearLayout)imagesScrollView.getChildAt(0);
        if(imglsLayout == null) {
            return;
        }
        int count = imglsLayout.getChildCount();
        if(autoScrollStep >= count) {
            scrollAnimator = ObjectAnimator.ofInt(imagesScrollView, "scrollX",0);
            autoScrollStep = 0;
        } else {
            View buttonLayout = imglsLayout.getChildAt(autoScrollStep);
            scrollAnimator = ObjectAnimator.ofInt(imagesScrollView, "scrollX", buttonLayout.getLeft());
        }
        scrollAnimator.setDuration(autoScrollStep == 0 ? 200 : 5000);
        scrollAnimator.start();
        autoScrollStep++;
    }

    /**
     * Chooses the page background. It returns null when there is no background view or backgrounds
     * are off, and a translucent grey (alpha 0xBB) when there is no node. City pages use a stored
     * background, then the destination logo or stored city background in its "tablet" form. Hotel
     * pages use a decoded local file in hotel mode, then a getDrawableWithGlide load into the
     * view.
     */
    @Override
    public final Drawable getIcon () {
        ImageView imageView = (ImageView) findViewById(R.id.activityBackground);
        if(imageView == null || !useBackgroundImage) {
            return null;
        }
        imageView.setAlpha(1.0f);
        if(node == null) {
            return new ColorDrawable(0xBB606060);
        }
        Drawable imageDrawable = null;
        if(!isHotelOwner) {
            Drawable storedBackgroundImage = getStoredBackground();
            if(storedBackgroundImage != null) {
                return storedBackgroundImage;
            }
            try {
                String backgroundPhoto = null;
                if(AppData.getInstance().getDestination() != null && AppData.getInstance().getDestination().getLogo() != null) {
                    String[] bkgImagesArr = AppData.getInstance().getDestination().getLogo();
                    if(bkgImagesArr != null && bkgImagesArr.length > 0) {
                        backgroundPhoto = bkgImagesArr[0];
                    }
                } else {
                    backgroundPhoto = AppPreferences.instance.getCityBackground();
                }
                if(backgroundPhoto != null && !backgroundPhoto.isEmpty() && !backgroundPhoto.equals("null")) {
                    String tmp    = backgroundPhoto.replace("mobile", "tablet");
                    backgroundPhoto = tmp;
                    boolean noScaleInRect = true;
                    boolean noScaleOutRect = true;
                    boolean alterCalc = true;
                    boolean isCrop = false;
                    imageDrawable = AppData.getInstance().getBackgroundImageByName(backgroundPhoto, null, null, noScaleInRect, noScaleOutRect, alterCalc, isCrop);
                }
                if(imageDrawable != null) {
                    return imageDrawable;
                }
                return new ColorDrawable(0xBB606060);
            } catch (Exception ex) {
                return new ColorDrawable(0xBB606060);
            }
        }
        if(AppPreferences.instance.isHotelMode()) {
            try {
                String hotelDirPath = AppState.getStoragePath() + File.separator + "hotel_" + AppPreferences.instance.getHotelId();
                File hotelDir = new File(hotelDirPath);
                if(hotelDir.exists()) {
                    String backgroundPhoto = AppPreferences.instance.getHotelBackground();
                    if(backgroundPhoto != null && !backgroundPhoto.isEmpty()) {
                        String tabletPhoto = backgroundPhoto.replace("mobile", "tablet");
                        // Only the part after the last '/' is kept, because the hotel folder
                        // stores files by bare name.
                        int pos = tabletPhoto.lastIndexOf("/");
                        if (pos > 0)
                        {
                            tabletPhoto = tabletPhoto.substring(pos + 1);
                        }
                        File imageFile = new File(hotelDirPath + File.separator + tabletPhoto);
                        if (imageFile.exists() && !imageFile.isDirectory() && imageFile.canRead())
                        {
                            FileInputStream inputStream = new FileInputStream(imageFile);
                            imageDrawable = BitmapDecoder.decodeStream("", inputStream, 0, 0);
                        }
                    }
                }
            } catch (Exception ignore) {
                imageDrawable = null;
            }
        }
        if(imageDrawable != null) {
            return imageDrawable;
        }
        String imageUrl = AppPreferences.instance.getHotelBackground().replace("mobile", "tablet");
        imageDrawable = ResourceProvider.getInstance().getDrawableWithGlide(this, imageUrl, imageView);
        // After the getDrawableWithGlide load, grey is returned only when that call gave nothing;
        // otherwise null is returned.
        backgroundLoadedWithGlide = true;
        if(imageDrawable == null) {
            return new ColorDrawable(0xBB606060);
        }
        return null;
    }

    /**
     * Switches between three sets of page arrows and close buttons. Variant 1 shows arrow set 1
     * with close 2, variant 2 shows arrow set 3 with close 1, and variant 3 shows arrow set 2 with
     * close 3 only. Arrows change only when there are several pages, and an empty list returns
     * early.
     */
    public final void updatePageButtons (int variant) {
        if(imageNames == null || (imageNames != null && imageNames.isEmpty())) {
            return;
        }
        switch (variant) {
            case 1: {
                if (imageNames.size() > 1) {
                    prevImageButton3.setVisibility(View.GONE);
                    nextImageButton3.setVisibility(View.GONE);
                    prevImageButton2.setVisibility(View.GONE);
                    nextImageButton2.setVisibility(View.GONE);
                    prevImageButton.setVisibility(View.VISIBLE);
                    nextImageButton.setVisibility(View.VISIBLE);
                }
                closePdfButton1.setVisibility(View.GONE);
                closePdfButton2.setVisibility(View.VISIBLE);
                break;
            }
            case 2: {
                if (imageNames.size() > 1) {
                    prevImageButton.setVisibility(View.GONE);
                    nextImageButton.setVisibility(View.GONE);
                    prevImageButton2.setVisibility(View.GONE);
                    nextImageButton2.setVisibility(View.GONE);
                    prevImageButton3.setVisibility(View.VISIBLE);
                    nextImageButton3.setVisibility(View.VISIBLE);
                }
                closePdfButton1.setVisibility(View.VISIBLE);
                closePdfButton2.setVisibility(View.GONE);
                break;
            }
            case 3: {
                if (imageNames.size() > 1) {
                    prevImageButton.setVisibility(View.GONE);
                    nextImageButton.setVisibility(View.GONE);
                    prevImageButton2.setVisibility(View.VISIBLE);
                    nextImageButton2.setVisibility(View.VISIBLE);
                    prevImageButton3.setVisibility(View.GONE);
                    nextImageButton3.setVisibility(View.GONE);
                }
                closePdfButton1.setVisibility(View.GONE);
                closePdfButton2.setVisibility(View.GONE);
                closePdfButton3.setVisibility(View.VISIBLE);
                return;
            }
            default:
                return;
        }
        // Reached only from variants 1 and 2, which end with break; variant 3 and unknown values
        // return earlier.
        closePdfButton3.setVisibility(View.GONE);
    }

    /**
     * Steps back one page; index -1 wraps to the last image or PDF page.
     */
    public void prevButtonClick(View view)
    {
        view.startAnimation(clickAnimation);
        imageIndex--;
        if(pdfRenderer == null) {
            updateImage();
        } else {
            updatePdf();
        }
    }

    /**
     * On Android M and later, write permission is requested first with code 4 and the save
     * continues in onRequestPermissionsResult. Earlier versions save directly.
     */
    public void saveImageToGallery (View view)
    {
        try
        {
            if (view != null && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
            {
                view.startAnimation(clickAnimation);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (checkSelfPermission (Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    requestPermissions (new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                    return;
                }
            }
            saveImageToGallery();
        }
        catch (Exception ex)
        {
            Logger2.error("HotelInfoInformationActivity", "Exception!!!", ex);
            showToast (getString (R.string.something_went_wrong));
        }
    }

    /**
     * Same flow as saving, but with request code 5 so the permission result leads to sharing.
     */
    public void shareImage (View view)
    {
        try
        {
            if (view != null && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
            {
                view.startAnimation(clickAnimation);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (checkSelfPermission (Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    requestPermissions (new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
                    return;
                }
            }
            shareImage();
        }
        catch (Exception ex)
        {
            Logger2.error("HotelInfoInformationActivity", "Exception!!!", ex);
            showToast (getString (R.string.something_went_wrong));

        }
    }

    /**
     * Shares plain text from the node link's "shareMessageText" parameter, or an empty text when
     * it is missing.
     */
    public void shareHotel(View view) {
        if (view != null && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
        {
            view.startAnimation(clickAnimation);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_application_title));
        String shareText = (String) node.getLink().getParams().get("shareMessageText");
        if(shareText == null) shareText = "";
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_with_others)));
    }

    /**
     * Writes the current pager image as a quality-100 JPEG into the app's pictures folder, then
     * inserts that file into the system image gallery.
     */
    public final void saveImageToGallery() {
        if (zoomImageView == null)
        {
            return;
        }
        OutputStream fos = null;
        try {
            Bitmap bitmap = drawableToBitmap(zoomImageView.getDrawable());
            File f = getFile();
            fos = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            MediaStore.Images.Media.insertImage(getContentResolver(), f.getAbsolutePath(), f.getName(), f.getName());
            String info = getString(R.string.saved_to_gallery);
            showToast(info);
        } catch (Exception ex) {
            Logger2.error("HotelInfoInformationActivity", "Exception!!!", ex);
            showToast (getString (R.string.something_went_wrong));
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Creates a gallery entry through MediaStore, writes the JPEG into it and offers its URI to a
     * share chooser. The read-permission flag lets the receiving app open the URI.
     */
    public final void shareImage() {
        if (zoomImageView == null)
        {
            return;
        }
        OutputStream fos = null;
        try {
            Bitmap bitmap = drawableToBitmap(zoomImageView.getDrawable());
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "shared_image_" + BitmapDecoder.uniqueId());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            fos = getContentResolver().openOutputStream(uri);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_image_title));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_with_others)));
        } catch (Exception ex) {
            Logger2.error("HotelInfoInformationActivity", "Exception!!!", ex);
            showToast (getString (R.string.something_went_wrong));
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Uses the first app-specific pictures folder and names the file "<current millis>.jpg".
     */
    public final File getFile(){
        File[] folder = new ContextWrapper(AGApplication.instance).getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
        String imageTitle = System.currentTimeMillis() + ".jpg";
        File file = new File(folder[0], imageTitle);
        return file;
    }

    /**
     * Renders page imageIndex. PdfRenderer allows one open page at a time, so the page is closed
     * after rendering. Small pages are scaled up: 3x when the longer side is under 1600, 2x under
     * 2500, otherwise 1x, so a 600 by 800 page becomes 1800 by 2400. Running out of memory while
     * scaling shows a toast instead.
     */
    public final void showPdfPage() {
        if(pdfRenderer == null) {
            return;
        }
        PdfRenderer.Page page = pdfRenderer.openPage(imageIndex);
        int pageWidth = page.getWidth();
        int pageHeight = page.getHeight();

        float scaleParam = 1.0f;
        Bitmap bitmap = Bitmap.createBitmap((int)(pageWidth * scaleParam), (int)(pageHeight * scaleParam), Bitmap.Config.ARGB_8888);
        try {
            int maxDim = Math.max(pageWidth, pageHeight);
            float upscaleRatio = 1.0f;
            if(maxDim < 1600) {
                upscaleRatio = 3.0f;
            } else if(maxDim < 2500) {
                upscaleRatio = 2.0f;
            }
            // проблема с памятью

            Matrix matrix = new Matrix();
            matrix.setScale(upscaleRatio, upscaleRatio);
            try {
                Bitmap resultBit = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                bitmap.recycle();
                bitmap = resultBit;
            } catch (OutOfMemoryError err) {
                bitmap.recycle();
                showToast(getResources().getString(R.string.insufficient_memory));
                return;
            }

            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0f, 0f, null);
            // With null clip and transform, the page is rendered over the whole bitmap, so the
            // bitmap's larger size gives the higher resolution.
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            if (zoomImageView != null) {
                zoomImageView.setImageBitmap(bitmap);
            }
            page.close();
            String pageVal = "" + (imageIndex + 1) + " / " + pdfRenderer.getPageCount();
            pageNumberTextView.setText(pageVal);
            pageNumberTextView.setShadowLayer(10.0f, 5.0f, 5.0f, getResources().getColor(R.color.color_black));
            pageNumberTextView.invalidate();
        } catch (Exception ex) {
            Logger2.error("HotelInfoInformationActivity", "Exception!!!", ex);
        }
    }

    /**
     * Wraps the index against the page count, so with 10 pages index 10 becomes 0 and -1 becomes
     * 9, then renders that page.
     */
    public final void updatePdf() {
        if(pdfRenderer == null) {
            return;
        }
        panX = 0;
        panY = 0;
        if(imageIndex >= pdfRenderer.getPageCount()) {
            imageIndex = 0;
        } else if(imageIndex < 0) {
            imageIndex = pdfRenderer.getPageCount() - 1;
        }

        showPdfPage();
    }

    public final String replaceHtmlEntities(String textString) {
        // Keys are visited in HashMap order, which is not specified. "&amp;auml;" may therefore be
        // matched directly, or first become "&auml;" through the plain "&amp;" key.
        for (String key: htmlEntities.keySet()) {
            // String.replace swaps every occurrence, so "&auml;&auml;" becomes two umlaut
            // characters in one pass for that key.
            textString = textString.replace(key, htmlEntities.get(key));
        }
        return textString;
    }

    /**
     * A BitmapDrawable returns its own bitmap. Any other drawable is drawn into a new bitmap of
     * its intrinsic size, or into a 1 by 1 bitmap when that size is not positive, as with a colour
     * drawable.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if(bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if(drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * On every layout pass of the content root, the text scroll view is sent back to the top. The
     * scroll is posted so it runs after the layout has finished.
     */
    public final void setListenerToRootView() {
        try {
            final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if(nodeScrollView != null) {
                                nodeScrollView.post(new Runnable() {
                                    public void run() {
                                        nodeScrollView.fullScroll(ScrollView.FOCUS_UP);
                                    }
                                });
                            }
                        }
                    });
        } catch (Exception ex){
            Logger2.error("HotelInfoInformationActivity", "Exception!!!", ex);
        }
    }

}
