/*
 * Replays one day's recorded tracker events for a device on the map. onStart loads the trackers
 * and comments for the current destination and the date taken from the intent, filters them into
 * playbackEvents, estimates bearings, draws the route and event POIs and binds the playback
 * controls. onResume then calls startPlayback, which posts playbackRunnable on the handler; each
 * tick shows the event at currentEventIndex and advances the index. A tick can move the map and
 * marker, show a photo for 3 seconds, or start a video or audio comment. After the last event the
 * index wraps to START_INDEX and playback pauses; the pause flag, event index and video position
 * survive instance-state save and restore.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.poi.PhotoUrls;
import app.poi.PoiItem;
import app.settings.AppPreferences;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.couch.CommentHelper;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.data.couch.data.Comment;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.components.AspectRatioVideoView;
import com.cyrotia.audioguide.ui.components.AudioSeekBar;
import com.cyrotia.audioguide.ui.components.VtmMapViewAdapter;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.Poi;
import com.cyrotia.mtg.model.mobile.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Uses the base activity's mapFragment, hintView and refresh callbacks, clearing its markers and
 * paths and stopping its refresh before drawing the playback route.
 */
public class JournalPlaybackActivity extends HotelInfoRouteActivity {
    /**
     * Index playback begins at and returns to after the last event; setCurrentEvent maps any
     * out-of-range index to it.
     */
    public static final int START_INDEX = 0;

    /**
     * Map marker moved along the route by updateCurrentPosition, separate from
     * mapFragment.animatedMarker, which is a view. Stays null when no playback event has a
     * position.
     */
    public Marker animatedMarker = null;

    /**
     * Created with no looper argument, so posted ticks run on the thread that constructs the
     * activity; every reschedule of playbackRunnable goes through it.
     */
    public Handler handler = new Handler();

    /**
     * When true, a tick does nothing and schedules no further tick; set after the last event and
     * restored from saved state.
     */
    public boolean paused = false;

    /**
     * Millisecond offset the next video or audio comment is started from; filled from videoView
     * when state is saved.
     */
    public int videoPosition = 0;

    public int videoCount = Integer.MAX_VALUE;

    public List<Tracker> trackers = null;

    /**
     * Raw list of Tracker objects in recorded order, built in onStart; currentEventIndex and the
     * seek bar range both index into it.
     */
    public ArrayList playbackEvents = null;
    /**
     * Tracker object to Float bearing in degrees, filled by the sliding-window estimate in
     * onStart.
     */
    public HashMap bearings = null;
    /**
     * Comments for the day keyed by timestamp; a comment event is matched to its comment through
     * the tracker's time.
     */
    public Map<Long, Comment> commentsByTime = null;
    /**
     * Position in playbackEvents of the event the next tick shows; changed through
     * setCurrentEvent, which keeps it within range.
     */
    public int currentEventIndex = 0;

    /**
     * False makes the next tick with a fix jump the map centre; reset at the first event and at
     * each start event.
     */
    public boolean cameraCentered = false;

    /**
     * Controls and media views are found in onStart only when there are events to play; otherwise
     * they stay null.
     */
    public RelativeLayout controlsLayout;
    public AudioSeekBar audioSeekBar;
    public ImageButton playPauseButton;
    public TextView startTimeView;
    public TextView currentTimeView;
    public TextView endTimeView;
    public ImageView audioImage;
    public AspectRatioVideoView videoView;

    public Tracker currentTracker = null;

    /**
     * One playback step. Photo events reschedule after 3 seconds and events with a fix that start
     * nothing reschedule after 200 ms, while video and audio comments schedule no further tick
     * here.
     */
    public Runnable playbackRunnable = new Runnable() {

        @Override
        public final void run() {
            if (!paused) {

                // The overlay marker view is hidden from the first tick on; in this class only
                // startPlayback makes it visible again.
                mapFragment.animatedMarker.setVisibility(View.GONE);

                boolean playbackStarted = false;
                LatLng currentLatLng = null;

                currentTracker = (Tracker) playbackEvents.get(currentEventIndex);

                // A latitude or longitude of exactly 0 counts as no fix, so such an event moves
                // neither the camera nor the marker.
                if (currentTracker.getLat() != 0 && currentTracker.getLng() != 0) {
                    currentLatLng = new LatLng(currentTracker.getLat(), currentTracker.getLng());
                }

                // The first event and each new recording segment recenter the map at once instead
                // of relying on the animated pan.
                if (currentEventIndex == 0 || currentTracker.getType() == Tracker.TYPE.start) {

                    // force navigation
                    cameraCentered = false;
                }

                // Jumps the map to the first fix after a reset; later fixes are followed by the
                // animated pan in updateCurrentPosition.
                if (!cameraCentered && currentLatLng != null) {
                    mapFragment.mapView.setMapCenter(currentLatLng);
                    cameraCentered = true;
                }

                if (currentTracker.getType() == Tracker.TYPE.comment) {

                    // Lookup is by exact timestamp; a comment event with no matching entry shows
                    // nothing.
                    Comment comment = commentsByTime.get(currentTracker.getTime());

                    if (comment != null) {

                        if (comment.getMimeType() == Comment.CommentMimeType.PHOTO) {

                            // The photo is loaded by comment id plus a tablet-size suffix and
                            // captioned with the formatted comment date.
                            showImage(comment.getId() + "-tablet.jpg", CommentHelper.formatDate(comment.getDate()), null);

                            playbackStarted = true;
                            // Shows the photo for 3 seconds before the next tick; playbackStarted
                            // stops the 200 ms reschedule below from queuing a second tick.
                            handler.postDelayed(playbackRunnable, 3000L);
                        } else if (comment.getMimeType() == Comment.CommentMimeType.VIDEO) {

                            // Video comments hide the map and audio image and show the player
                            // fully opaque.
                            videoView.setOnCompletionListener(new JournalCompletionListener(JournalPlaybackActivity.this));
                            videoView.setVideoStream(AppData.getInstance().getVideoResourceInputStream(comment.getId()), null);

                            audioImage.setVisibility(View.GONE);
                            mapFragment.mapView.setVisibility(View.GONE);
                            videoView.setVisibility(View.VISIBLE);

                            videoView.setAlpha(1f);

                            // Starts from videoPosition, the position captured when state was last
                            // saved.
                            videoView.seekTo(videoPosition);
                            videoView.start();

                            playbackStarted = true;

                        } else if (comment.getMimeType() == Comment.CommentMimeType.AUDIO) {

                            // Audio comments use the same player at alpha 0, so the audio image is
                            // what shows; the map's visibility is not changed here.
                            videoView.setOnCompletionListener(new PlaybackCompletionListener(JournalPlaybackActivity.this));
                            videoView.setVideoStream(AppData.getInstance().getVideoResourceInputStream(comment.getId()), null);

                            audioImage.setVisibility(View.VISIBLE);
                            videoView.setVisibility(View.VISIBLE);

                            videoView.setAlpha(0f);

                            videoView.seekTo(videoPosition);
                            videoView.start();

                            playbackStarted = true;

                        }
                    }
                } else if (currentTracker.getType() == Tracker.TYPE.poi && currentTracker.getObjectId() != null) {

                    // A POI event shows the tablet URL of the POI's first photo set for 3 seconds;
                    // a POI without one falls through to the position handling alone.
                    PoiItem poi = AppData.getInstance().getPoiById(currentTracker.getObjectId());

                    if (poi != null && poi.getPhotoSets() != null && !poi.getPhotoSets().isEmpty()) {

                        PhotoUrls photoSet = poi.getPhotoSets().get(0);

                        if (photoSet.tabletUrl != null && !photoSet.tabletUrl.isEmpty()) {

                            showImage(photoSet.tabletUrl, poi.getTitle(), "poi");

                            playbackStarted = true;
                            handler.postDelayed(playbackRunnable, 3000L);
                        }
                    }
                }

                // The 200 ms reschedule sits inside this check, so only events with a fix reach
                // it.
                if (currentLatLng != null) {

                    updateCurrentPosition();

                    if (!playbackStarted) {
                        handler.postDelayed(playbackRunnable, 200);
                    }
                }

                // Advances after displaying, so updateCurrentPosition above showed this event, not
                // the next. Example: with 10 events, index 9 passes 10, which setCurrentEvent maps
                // to 0.
                setCurrentEvent(currentEventIndex+1);

                // Landing on START_INDEX here means the last event was just shown, so playback
                // stops and the button shows the play icon.
                if (currentEventIndex == START_INDEX) {
                    paused = true;
                    playPauseButton.setImageResource(R.drawable.play_28_blue);
                }
            }
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Under Android's order this runs after onStart, so setCurrentEvent clamps the saved index
        // against the list onStart just built.
        paused = savedInstanceState.getBoolean("journal_animation_paused", false);
        setCurrentEvent(savedInstanceState.getInt("journal_animation_current_event", START_INDEX));
        if (playbackEvents != null && playbackEvents.size() != 0) {
            currentTracker = (Tracker) playbackEvents.get(currentEventIndex);
        }
        // A missing key restores 0 here, not the field's initial Integer.MAX_VALUE.
        videoCount = savedInstanceState.getInt("journal_animation_video_count", 0);
        videoPosition = savedInstanceState.getInt("journal_animation_video_position", 0);
    }

    @Override
    public final void onSaveInstanceState (Bundle outState){
        outState.putBoolean("journal_animation_paused", paused);
        outState.putInt("journal_animation_current_event", currentEventIndex);
        outState.putInt("journal_animation_video_count", videoCount);
	    // Takes the player's current position so a recreated activity can seek back to it; 0 when
	    // the views were never bound.
	    videoPosition = videoView != null ? videoView.getCurrentPosition() : 0;
        outState.putInt("journal_animation_video_position", videoPosition);

        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStart() {
        // Without a user database the activity loads nothing.
        if (UserDb.getInstance(this) == null) {
            return;
        }

        // Marks journal playback mode in AppData; onDestroy clears it and onResume sets it again.
        AppData.getInstance().setIsJournalPlaybackMode(true);

        super.onStart();

        // Fallback date is one day before now, used when the intent's userPoiDate is absent or 0.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);

        Bundle params = getIntent().getExtras();

        long dateInMillis = params.getLong("userPoiDate");
        if (dateInMillis == 0) {
            dateInMillis = calendar.getTimeInMillis();
        }
        String deviceId = params.getString("deviceId");

        // Trackers and comments are queried with the same destination, UTC form of the chosen date
        // and device id from the intent.
        trackers = UserDb.getInstance(this).getTrackers(AppPreferences.instance.getDestinationId(), UserDb.getDateInUTC(dateInMillis), deviceId);
        commentsByTime = UserDb.getInstance(this).getCommentsMap(AppPreferences.instance.getDestinationId(), UserDb.getDateInUTC(dateInMillis), deviceId);

        if (trackers != null) {
            trackers.size();
        }
        Objects.toString(commentsByTime == null ? "null" : commentsByTime);

        // Rebuilt on every onStart, so returning to the screen reloads the day from the database.
        playbackEvents = new ArrayList();
        bearings = new HashMap();

        // Bearings are estimated over a sliding window of this many consecutive fixes.
        final int MIN_EVENTS_TO_ESTIMATE = 5;

        if (trackers != null && trackers.size() > 0) {
            Map<Long, LatLng> positionsByTime = new HashMap<>();
            List<Tracker> estimationList = new ArrayList<>();
            List<Tracker> unprocessedTimers = new ArrayList<>();

            Float lastSavedBearing = null;
            LatLng lastEventLatLng = null;

            for (int i = 0; i < trackers.size(); i++) {
                Tracker tracker = trackers.get(i);

                LatLng eventLatLng = null;

                double distance = -1d;
                Float bearing = null;

                if (tracker.getLat() != 0 && tracker.getLng() != 0) {

                    eventLatLng = new LatLng(tracker.getLat(), tracker.getLng());
                    positionsByTime.put(tracker.getTime(), eventLatLng);

                    // estimate distance
                    if (lastEventLatLng != null) {

                        // Measured from the previous fix whether or not that fix was kept; stays
                        // -1 for the first fix.
                        distance = estimateDistance(lastEventLatLng, eventLatLng);
                    }

                    // Holds the five most recent fixes by dropping the oldest whenever a sixth is
                    // added.
                    estimationList.add(tracker);
                    if (estimationList.size() > MIN_EVENTS_TO_ESTIMATE) {
                        estimationList.remove(0);
                    }

                    // With five fixes present, the bearing runs from the window's mean position to
                    // its oldest fix and is stored for that oldest tracker. Example: fixes A to E
                    // give A a bearing; the next fix F shifts the window to B to F and B gets one.
                    if (estimationList.size() == MIN_EVENTS_TO_ESTIMATE) {

                        // calculate bearing
                        double aggregatedLat = 0;
                        double aggregatedLng = 0;

                        for (int j = 0; j < estimationList.size(); j++) {
                            Tracker estimationTracker = estimationList.get(j);
                            aggregatedLat += estimationTracker.getLat();
                            aggregatedLng += estimationTracker.getLng();
                        }

                        aggregatedLat /= estimationList.size();
                        aggregatedLng /= estimationList.size();

                        Tracker firstTrackerInList = estimationList.get(0);

                        LatLng firstInListLatLng = new LatLng(firstTrackerInList.getLat(), firstTrackerInList.getLng());

                        LatLng aggregatedLatLng = new LatLng(aggregatedLat, aggregatedLng);

                        bearing = calculateBearing(aggregatedLatLng, firstInListLatLng);

                        bearings.put(firstTrackerInList, bearing);

                        lastSavedBearing = bearing;

                        // add bearings to unprocessed timers
                        if (unprocessedTimers.size() > 0) {

                            for (Tracker t : unprocessedTimers) {
                                bearings.put(t, new Float(bearing));
                            }

                            unprocessedTimers = new ArrayList<>();
                        }
                    }
                }

                if (eventLatLng != null)
                    lastEventLatLng = eventLatLng;

                // Keeps a tracker that is the first fix, moved more than 2 m from the previous
                // fix, or has any type. Example: an untyped fix 1 m from the last gives distance 1
                // and is dropped.
                if (((eventLatLng != null) && ((distance < 0) || (distance > 2))) || (tracker.getType() != null)) {
                    // do not add GPS events which no moving (< 2m)
                    playbackEvents.add(tracker);

                    // Events added before the window fills, or between windows, wait here for the
                    // next bearing.
                    if (bearings.get(tracker) == null)
                        unprocessedTimers.add(tracker);
                }
            }

            // Events after the last computed bearing reuse it; with fewer than five fixes no
            // bearing is stored at all.
            if (lastSavedBearing != null && unprocessedTimers.size() > 0) {
                // close unprocessed timers
                for (Tracker tracker : unprocessedTimers) {
                    bearings.put(tracker, new Float(lastSavedBearing));
                }
            }
        }

        mapFragment.updateHotelMarker();
        // Clears old paths, hides the hint and stops the base activity's refresh and zoom controls
        // before playback content is drawn.
        mapFragment.mapView.clearPaths();

        if (hintView != null) {
            hintView.setVisibility(View.INVISIBLE);
        }

        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }

	    mapFragment.zoomControls.setVisibility(View.GONE);

        // With nothing to play the map is left cleared and the controls are never bound, which is
        // why onResume checks the list first.
        if ((playbackEvents == null) || (playbackEvents.size() == 0)) {
            return;
        }

	    // Detaches the map listener and removes existing markers so only the playback marker and
	    // event POIs remain.
	    mapFragment.mapView.setMapViewListener(null);
        mapFragment.mapView.clearMarkers();

        if (playbackEvents != null) {
            List<List<LatLng>> routeArrays = new ArrayList();
            List<LatLng> routeArray = new ArrayList<LatLng>();

            LatLng firstPoint = null;
            LatLng lastPoint = null;

            List<PoiItem> playbackEventsPois = new ArrayList<>();

            // One pass builds route segments from fixes and POI markers from POI and comment
            // events.
            for (Tracker tracker : (ArrayList<Tracker>) playbackEvents) {

                if (tracker.getLat() != 0 && tracker.getLng() != 0) {
                    lastPoint = new LatLng(tracker.getLat(), tracker.getLng());
                    routeArray.add(lastPoint);

                    if (firstPoint == null) {
                        firstPoint = new LatLng(tracker.getLat(), tracker.getLng());
                    }
                }

                if (tracker.getType() == Tracker.TYPE.poi) {

                    PoiItem poi = AppData.getInstance().getPoiById(tracker.getObjectId());

                    if (poi != null) {
                        playbackEventsPois.add(poi);
                    }
                } else if (tracker.getType() == Tracker.TYPE.comment) {

                    Comment comment = commentsByTime.get(tracker.getTime());
                    // A comment event with no stored comment adds no marker and skips the segment
                    // check below.
                    if (comment == null) continue;

                    Poi commentedPoi = CommentHelper.convertToPoi(comment);

                    playbackEventsPois.add(new PoiItem(commentedPoi));
                }

                // A start event closes the current segment only when it already holds at least two
                // points.
                if (tracker.getType() != null && tracker.getType() == Tracker.TYPE.start) {

                    if (routeArray.size() > 1) {
                        routeArrays.add(routeArray);
                        routeArray = new ArrayList<>();
                    }
                }
            }

            // The last open segment is added regardless of its length.
            routeArrays.add(routeArray);

            currentTracker = (Tracker) playbackEvents.get(currentEventIndex);

            // When no event has a fix, no marker or route is drawn and animatedMarker stays null;
            // updateCurrentPosition only touches it for events with a fix.
            if (firstPoint != null) {

                animatedMarker = new Marker(firstPoint);

                Drawable grayMarkerDrawable = getResources().getDrawable(R.drawable.ic_animated_person);

                animatedMarker.setAnchor(new PointF(0f, 0f));

                animatedMarker.setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);

                animatedMarker.setMarker(grayMarkerDrawable);

                mapFragment.mapView.addMarker(animatedMarker);

                mapFragment.mapView.bringMarkerToFront(animatedMarker);

                // initial route painting
                for (List<LatLng> route : routeArrays) {
                    getResources().getColor(R.color.color_gray_route);
                    // Every segment is drawn at width 4, then the second loop draws all of them
                    // again at width 6 over the thinner lines.
                    mapFragment.drawRoute(mapFragment.mapView, route.toArray(new LatLng[route.size()]), 4);
                }

                // repaint again to show bold route on top
                for (List<LatLng> route : routeArrays) {
                    getResources().getColor(R.color.color_dark_gray);
                    mapFragment.drawRoute(mapFragment.mapView, route.toArray(new LatLng[route.size()]), 6);
                }

                mapFragment.showPois(mapFragment.mapView, playbackEventsPois);
            }
        }

        controlsLayout = (RelativeLayout) findViewById(R.id.journalControlsLayout);
        audioSeekBar = (AudioSeekBar) findViewById(R.id.journalSeekBar);
        playPauseButton = (ImageButton) findViewById(R.id.journalPlayPauseButton);
        // The pause-style icon shows while playing; the runnable swaps in the play icon when
        // playback wraps.
        playPauseButton.setImageResource(R.drawable.play_pause_28_blue);
        startTimeView = (TextView) findViewById(R.id.journalStartTime);
        currentTimeView = (TextView) findViewById(R.id.journalCurrentTime);
        endTimeView = (TextView) findViewById(R.id.journalEndTime);
        audioImage = ((ImageView) findViewById(R.id.journalAudioImage));
        audioImage.setImageResource(R.drawable.audio_playback);
        videoView = (AspectRatioVideoView) findViewById(R.id.journalVideo);

        // Start and end labels use the times of the first and last kept events.
        Tracker firstEvent = (Tracker) playbackEvents.get(0);
        Tracker lastEvent = (Tracker) playbackEvents.get(playbackEvents.size() - 1);

        String startTimeFormatted = formatTime(firstEvent.getTime());
        startTimeView.setText(startTimeFormatted);
        String endTimeFormatted = formatTime(lastEvent.getTime());
        endTimeView.setText(endTimeFormatted);

        controlsLayout.setVisibility(View.VISIBLE);
        // Seek bar steps are event indices from 0 to size-1, matching currentEventIndex.
        audioSeekBar.setMax(playbackEvents.size() - 1);
        audioSeekBar.setOnSeekBarChangeListener(new JournalSeekBarListener(JournalPlaybackActivity.this));
        playPauseButton.setOnClickListener(new JournalPlayToggleClickListener(JournalPlaybackActivity.this));

        mapFragment.updateHotelMarker();
    }

    /**
     * Called from onResume; posts the first tick after 200 ms. If paused is already true, that
     * tick returns without rescheduling.
     */
    public final void startPlayback() {
        Objects.toString(((VtmMapViewAdapter) mapFragment.mapView).map.getMapPosition());

        playPauseButton.setImageResource(R.drawable.play_pause_28_blue);

        mapFragment.animatedMarker.setImageDrawable(getResources().getDrawable(R.drawable.ic_animated_person));
        mapFragment.animatedMarker.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mapFragment.animatedMarker.setVisibility(View.VISIBLE);

        // Shows the current event at once instead of waiting for the first tick.
        updateCurrentPosition();

        handler.postDelayed(playbackRunnable, 200L);
    }

    // great-circle distance in metres, truncated to whole metres
    private double estimateDistance (LatLng from, LatLng to) {

        // Degrees are converted to radians with a fixed factor before applying the spherical law
        // of cosines.
        double fromLatRad = from.getLat() * 0.01745329238474369;
        double fromLngRad = from.getLng() * 0.01745329238474369;

        double toLatRad = to.getLat() * 0.01745329238474369;
        double toLngRad = to.getLng() * 0.01745329238474369;

        // The acos argument is the dot product of the points' unit vectors, so angle times the
        // 6378137 m radius is the arc length. Example: 0.0001 degrees of latitude gives about
        // 11.13, returned as 11. Identical points give 0, and a NaN from rounding past 1 casts to
        // 0.
        double p = (int) (Math.acos(Math.cos(toLngRad) * (Math.cos(fromLngRad) * Math.cos(fromLatRad) * Math.cos(toLatRad))
                + Math.sin(toLngRad) * (Math.sin(fromLngRad) * Math.cos(fromLatRad) * Math.cos(toLatRad))
                + Math.sin(toLatRad) * Math.sin(fromLatRad)) * 6378137.0);

        return p;
    }

    /**
     * Initial great-circle bearing between the points, re-expressed as 180 minus that bearing,
     * modulo 360.
     */
    private Float calculateBearing(LatLng from, LatLng to) {
        double longitude1= from.getLng();
        double latitude1 = from.getLat();
        double longitude2 = to.getLng();
        double latitude2 = to.getLat();

        double latitude1Rad = Math.toRadians(latitude1);
        double longitude1Rad = Math.toRadians(longitude1);
        double latitude2Rad = Math.toRadians(latitude2);
        double longitude2Rad = Math.toRadians(longitude2);

        double y = Math.sin(longitude2Rad - longitude1Rad) * Math.cos(latitude2Rad);
        double x = Math.cos(latitude1Rad) * Math.sin(latitude2Rad) - Math.sin(latitude1Rad) * Math.cos(latitude2Rad) * Math.cos(longitude2Rad - longitude1Rad);

        // atan2 yields an angle in [-180, 180] degrees here.
        double bearing = Math.toDegrees(Math.atan2(y, x));

        // normalize into [-180, 180)
        if (!(bearing >= -180) || !(bearing < 180)) {
            // Only an exact 180 reaches this line, and it becomes -180.
            bearing = ((bearing + 180) % 360 + 360) % 360 - 180;
        }

        // Maps [-180, 180) onto [0, 360). Example: due north (0) gives 180, due east (90) gives 90
        // and due west (-90) gives 270.
        return new Float((180+(-bearing))%360);
    }

    /**
     * Moves map and marker to the current event when it has a fix, then updates the clock label
     * and seek bar; an event without a fix leaves map and marker in place.
     */
    public final void updateCurrentPosition() {

        currentTracker = (Tracker) playbackEvents.get(currentEventIndex);

        if (currentTracker.getLat() != 0 && currentTracker.getLng() != 0) {

            mapFragment.mapView.getUserLocationTrackingMode();

            LatLng currentLatLng = new LatLng(currentTracker.getLat(), currentTracker.getLng());

            mapFragment.mapView.animateMapPosition(currentLatLng, null, 400);

            mapFragment.mapView.setMarkerPosition(animatedMarker, currentLatLng);

	        mapFragment.mapView.bringMarkerToFront(animatedMarker);
        }

        long currentTimestamp = currentTracker.getTime();
        // A zero timestamp leaves the previous time on screen.
        if (currentTimestamp != 0) {
            currentTimeView.setText(formatTime(currentTimestamp));
        }

        // Keeps the seek bar in step with the index; its max was set to the last index in onStart.
        audioSeekBar.setProgress(currentEventIndex);
    }

    @Override
    public final void onDestroy() {
        // Clears the mode flag set in onStart and onResume.
        AppData.getInstance().setIsJournalPlaybackMode(false);
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        AppData.getInstance().setIsJournalPlaybackMode(true);
        super.onResume();

        // Starts playback only when onStart produced events, since the controls are bound only
        // then.
        if ((playbackEvents != null) && (playbackEvents.size() != 0)) {
            startPlayback();
        }
    }

    /**
     * Formats as 24-hour HH:mm in the device's default time zone. Example: a timestamp at 14:07
     * local time gives 14:07.
     */
    public final String formatTime(Long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timestamp));

        StringBuilder builder = new StringBuilder();
        builder.append(String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)));
        builder.append(":");
        builder.append(String.format("%02d", calendar.get(Calendar.MINUTE)));

        return builder.toString();
    }

    public final void setCurrentEvent(int currentEvent) {
        // Index 0, negatives, values at or past the size and a null list all give START_INDEX.
        // Example: with 10 events, 10 becomes 0 while 9 is kept.
        if (playbackEvents != null && currentEvent > START_INDEX && currentEvent < playbackEvents.size()) {
            currentEventIndex = currentEvent;
        } else {
            currentEventIndex = START_INDEX;
        }
    }

    @Override
    public final SlidingUpPanelLayout.PanelState defaultPanelState() {
        // Keeps the base activity's sliding panel hidden during playback.
        return SlidingUpPanelLayout.PanelState.HIDDEN;
    }
}
