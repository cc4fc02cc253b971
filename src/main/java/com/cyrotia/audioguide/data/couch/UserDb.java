package com.cyrotia.audioguide.data.couch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.AsyncTask;

import app.hotels.filter.FilterItem;
import app.imageloader.BitmapDecoder;
import app.poi.PoiItem;
import app.settings.AppPreferences;
import app.state.AppState;
import app.tasks2.TaskSendCommentsToSQLServer;
import app.video.VideoCompressor;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.SpecialOffer;
import com.cyrotia.audioguide.data.couch.data.Comment;
import com.cyrotia.audioguide.data.couch.data.Event;
import com.cyrotia.audioguide.data.couch.data.Journal;
import com.cyrotia.audioguide.data.couch.data.ObjectEstimation;
import com.cyrotia.audioguide.data.couch.data.TextResource;
import com.cyrotia.audioguide.data.couch.data.TrackersContainer;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.data.places.CitiesContainer;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.data.sqllite.CommentDB;
import com.cyrotia.audioguide.ui.activities.hotels.HotelCacheUtil;
import com.cyrotia.model.AudioFile;
import com.cyrotia.model.DataBox;
import com.cyrotia.model.FileStatus;
import com.cyrotia.model.FileTarget;
import com.cyrotia.model.ImageFile;
import com.cyrotia.model.ObjBox;
import com.cyrotia.model.ObjGr;
import com.cyrotia.model.ObjRq;
import com.cyrotia.model.TransferFile;
import com.cyrotia.model.VideoFile;
import com.cyrotia.mtg.model.misc.Language;
import com.cyrotia.mtg.model.misc.Location;
import com.cyrotia.mtg.model.misc.QR_OBJECT;
import com.cyrotia.mtg.model.misc.UserVote;
import com.cyrotia.mtg.model.misc.UserVotes;
import com.cyrotia.mtg.model.mobile.ActionLog;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.Poi;
import com.cyrotia.mtg.model.mobile.Tracker;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

import logging.Logger2;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A lazily created singleton. Most readers return an empty result, false or null while the static
 * instance is null, and setInstanceToNull puts the class back into that state.
 */
public class UserDb {
    private static String TAG = "UserDB";
    public static final int INITIAL_VALUE = 0;
    /**
     * The last tracker point written by saveTracker, shared across the process. New plain points
     * within 3 units of it only extend its end time, and while it is null a typed marker first
     * causes a start marker to be written. resetTracker clears it.
     */
    private static Tracker lastTracker = null;
    /**
     * Built with a trailing separator so that a comment id or timestamp can be appended directly,
     * for example folder + id + "-mobile.jpg".
     */
    private String COMMENTS_FOLDER;
    /**
     * Becomes true after setUserIdsForNonAnonymous has written the current user id onto every
     * stored journal, so that pass runs at most once per instance.
     */
    private boolean nonAnonymousUserIdsWasSet;
    /**
     * Has a single permit, so at most one of the guarded write paths runs at a time. Each acquire
     * is paired with a release in a finally block.
     */
    public volatile Semaphore semaphore = null;
    private static UserDb instance;
    /**
     * The pool of characters that getRandomStr samples from; its length is the bound passed to
     * nextInt.
     */
    private static final String alphaNumeric = "0123456789abcdefghiklmnopqrstuvwxyz";
    private static final SecureRandom rnd = new SecureRandom();

    /**
     * Private, so getInstance is the only way in. The semaphore and the cache database are set up
     * inside a try, and a failure there is logged rather than thrown.
     */
    private UserDb() {
        COMMENTS_FOLDER = AppState.getStoragePath() + File.separator + "comments" + File.separator;
        nonAnonymousUserIdsWasSet = false;
        try {
            semaphore = new Semaphore(1);
            UserCacheDb.getInstance(AGApplication.instance);
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
        }
    }

    /**
     * Compares today's normalised day with the argument, so the argument must already be a value
     * returned by getDateInUTC. A raw timestamp matches only if it happens to equal noon exactly.
     */
    public static boolean isDayToday(long date) {
        return getDateInUTC(new Date().getTime()) == date;
    }

    public void saveActionLog(List<ActionLog> listAction) {
    }

    /**
     * Returns the comments of one header that belong to a single device and whose media file is on
     * disk. A null device falls back to the current device and a null destination to the selected
     * one. The header key is destination + "_" + date, so date must be the normalised day used
     * when the header was written.
     */
    public List<Poi> getCommentByDateAndDeviceFromLiteBase(long date, String deviceId, String destinationId) {
        List<Poi> commentsAsPois = new ArrayList<>();
        if (instance == null) {
            return commentsAsPois;
        }

        if (deviceId == null) {
            deviceId = AppState.getDeviceId();
        }

        if (destinationId == null) {
            destinationId = AppPreferences.instance.getDestinationId();
        }

        CommentDB db = CommentDB.getInstance();
        if (db != null) {
            // Checking that the header exists first avoids loading items for a day that has no
            // comments.
            if (db.isCommentHeaderExist(destinationId + "_" + String.valueOf((date)))) {
                List<Comment> commentList = db.getAllCommentsForHeader(destinationId + "_" + String.valueOf((date)));
                if (commentList != null && !commentList.isEmpty()) {
                    for (Comment item : commentList) {
                        boolean exists = true;
                        try {
                            if (item.isDeletedByUser()) {
                                continue;
                            }

                            // Comments without a device id are excluded here, while
                            // getCommentIdsByDateAndDevice keeps them.
                            if (item.getDeviceId() == null || !item.getDeviceId().equals(deviceId)) {
                                continue;
                            }

                            Comment.CommentMimeType mimeType = item.getMimeType();
                            // Items without a mime type record POI visits rather than media, so
                            // they never become comment POIs here.
                            if(mimeType != null) {
                                // Photos count as present when their "-mobile.jpg" copy exists.
                                // Any other type is checked as "<id>.mp4", and a video also counts
                                // when its original file is still at the stored path.
                                String filePath = COMMENTS_FOLDER + item.getId() + "-mobile.jpg";
                                if (mimeType == Comment.CommentMimeType.PHOTO) {
                                    exists = (new File(filePath)).exists();
                                } else {
                                    filePath = COMMENTS_FOLDER + item.getId() + ".mp4";
                                    exists = (new File(filePath)).exists();
                                    if (!exists && mimeType == Comment.CommentMimeType.VIDEO && item.getFileName() != null) {
                                        exists = (new File(item.getFileName())).exists();
                                    }
                                }

                                if (exists) {
                                    commentsAsPois.add(CommentHelper.convertToPoi(item));
                                }
                            }
                        } catch (Exception e) {
                            Logger2.error(TAG, "Exception!!!", e);
                        }
                    }
                }
            }
        }

        return commentsAsPois;
    }

    /**
     * Applies the same filter and file checks as getCommentByDateAndDeviceFromLiteBase, but keeps
     * comments from every device.
     */
    public List<Poi> getCommentByDateFromLiteBase(long date, String destinationId) {
        List<Poi> commentsAsPois = new ArrayList<>();
        if (instance == null) {
            return commentsAsPois;
        }

        if (destinationId == null) {
            destinationId = AppPreferences.instance.getDestinationId();
        }

        CommentDB db = CommentDB.getInstance();
        if (db != null) {
            if (db.isCommentHeaderExist(destinationId + "_" + String.valueOf((date)))) {
                List<Comment> commentList = db.getAllCommentsForHeader(destinationId + "_" + String.valueOf((date)));
                if (commentList != null && !commentList.isEmpty()) {
                    for (Comment item : commentList) {
                        boolean exists = true;
                        try {
                            if (item.isDeletedByUser()) {
                                continue;
                            }

                            Comment.CommentMimeType mimeType = item.getMimeType();
                            if(mimeType != null) {
                                String filePath = COMMENTS_FOLDER + item.getId() + "-mobile.jpg";
                                if (mimeType == Comment.CommentMimeType.PHOTO) {
                                    exists = (new File(filePath)).exists();
                                } else {
                                    filePath = COMMENTS_FOLDER + item.getId() + ".mp4";
                                    exists = (new File(filePath)).exists();
                                    if (!exists && mimeType == Comment.CommentMimeType.VIDEO && item.getFileName() != null) {
                                        exists = (new File(item.getFileName())).exists();
                                    }
                                }

                                if (exists) {
                                    commentsAsPois.add(CommentHelper.convertToPoi(item));
                                }
                            }
                        } catch (Exception e) {
                            Logger2.error(TAG, "Exception!!!", e);
                        }
                    }
                }
            }
        }

        return commentsAsPois;
    }

    /**
     * Returns an empty list when the singleton is absent or no destination is selected; otherwise
     * it delegates to CommentDB for the selected destination.
     */
    public static List<PoiItem> getAllUserAGPoiForCurrentDestination() {
        String destinationId = AppPreferences.instance.getDestinationId();
        List<PoiItem> list = new ArrayList<>();
        if (UserDb.instance == null || destinationId == null || destinationId.isEmpty()) {
            return list;
        }
        return CommentDB.getInstance().getAllAGPOIsForDestination(destinationId);
    }

    /**
     * Gathers every stored day of the destination and concatenates the per-day results of
     * getCommentByDateFromLiteBase, so the media file checks apply. A null destination falls back
     * to the selected one inside both calls.
     */
    public static List<Poi> getAllUserPoiById(String destination_id) {
        List<Poi> list = new ArrayList<>();
        if (UserDb.instance == null) {
            return list;
        }

        List<Long> dates = UserDb.instance.getAllDates(destination_id);
        for (long date : dates) {
            list.addAll(UserDb.instance.getCommentByDateFromLiteBase(date, destination_id));
        }

        return list;
    }

    /**
     * Returns null when the singleton is absent, the id is unknown, the comment is soft-deleted,
     * or CommentHelper cannot convert it; otherwise it wraps the converted POI.
     */
    public static PoiItem getCommentAsAGPoiById(String commentId) {
        if (instance == null) {
            return null;
        }

        CommentDB db = CommentDB.getInstance();
        Comment item = db.getComment(commentId);
        if (item == null) {
            return null;
        }

        if (item.isDeletedByUser()) {
            return null;
        }

        Poi poi = CommentHelper.convertToPoi(item);
        return poi == null ? null : new PoiItem(poi);
    }

    /**
     * Unlike the FromLiteBase variants, this does not check that media files exist: every
     * non-deleted item with a mime type is wrapped.
     */
    public List<PoiItem> getCommentAsAGPoiByDate(long date, String destinationId) {
        List<PoiItem> ret = new ArrayList<>();
        if (instance == null) {
            return ret;
        }

        if (destinationId == null) {
            destinationId = AppPreferences.instance.getDestinationId();
        }

        CommentDB db = CommentDB.getInstance();
        List<Comment> commentList = db.getAllCommentsForHeader(destinationId + "_" + String.valueOf((date)));
        for (Comment item : commentList) {
            if (!item.isDeletedByUser() && item.getMimeType() != null) {
                ret.add(new PoiItem(CommentHelper.convertToPoi(item)));
            }
        }

        return ret;
    }

   /**
    * Keys the result by each comment's date, so two comments with the same date collapse and the
    * later one in list order wins. No singleton check is made here.
    */
   public Map<Long, Comment> getCommentsMap(String destinationId, long date, String compareList) {
        if (destinationId == null) {
            destinationId = AppPreferences.instance.getDestinationId();
        }

       Map<Long, Comment> ret = new HashMap<>();
        CommentDB db = CommentDB.getInstance();
        List<Comment> commentList = db.getAllCommentsForHeader(destinationId + "_" + String.valueOf((date)));
        for (Comment item : commentList) {
            if(item.isDeletedByUser()) {
                continue;
            }
            ret.put(item.getDate(), item);
        }

        return ret;
    }

    /**
     * Always reads the currently selected destination. Soft-deleted items and items without a mime
     * type (POI visits) are left out.
     */
    public List<String> getCommentIdsByDate(long date) {
        List<String> ret = new ArrayList<>();
        if (instance == null) {
            return ret;
        }

        CommentDB db = CommentDB.getInstance();
        List<Comment> commentList = db.getAllCommentsForHeader(AppPreferences.instance.getDestinationId() + "_" + String.valueOf((date)));
        for (Comment item : commentList) {
            if (item.isDeletedByUser()) {
                continue;
            }

            if (item.getMimeType() == null) {
                continue;
            }
            ret.add(item.getId());
        }

        return ret;
    }

    /**
     * Comments with a null device id are kept, since only a non-null id that differs is skipped.
     * For example, with device A, items from A and items with no device are returned, while items
     * from B are not.
     */
    public List<String> getCommentIdsByDateAndDevice(long date, String deviceId) {
        if (deviceId == null) {
            deviceId = AppState.getDeviceId();
        }
        List<String> ret = new ArrayList<>();
        if (instance == null) {
            return ret;
        }

        CommentDB db = CommentDB.getInstance();
        List<Comment> commentList = db.getAllCommentsForHeader(AppPreferences.instance.getDestinationId() + "_" + String.valueOf((date)));
        for (Comment item : commentList) {
            if (item.isDeletedByUser()) {
                continue;
            }

            if (item.getMimeType() == null) {
                continue;
            }

            if (item.getDeviceId() != null && !item.getDeviceId().equals(deviceId)) {
                continue;
            }

            ret.add(item.getId());
        }

        return ret;
    }

    /**
     * Applies the same filters as getCommentIdsByDate.
     */
    public List<String> getCommentIdsByDateAttachNotNull(long date) {
        List<String> ret = new ArrayList<>();
        if (instance == null) {
            return ret;
        }

        CommentDB db = CommentDB.getInstance();
        List<Comment> commentList = db.getAllCommentsForHeader(AppPreferences.instance.getDestinationId() + "_" + String.valueOf((date)));
        for (Comment item : commentList) {
            if (item.isDeletedByUser()) {
                continue;
            }

            if (item.getMimeType() == null) {
                continue;
            }
            ret.add(item.getId());
        }

        return ret;
    }

    /**
     * Returns the stored comment, or null on any failure. It is synchronized and also takes the
     * semaphore, because pulling, deleting and video post-processing take only the semaphore.
     * Steps: choose a location and the nearest city, fix the timestamp, make sure the day's
     * journal exists, write the photo copies, insert the header and item, update the caches and
     * trackers, and start compression for small videos.
     */
    public synchronized Comment saveComment(Comment comment) {
        String commentsPath = AppState.getStoragePath() + File.separator + "comments";
        // The comments folder must exist before any photo copy is written into it.
        BitmapDecoder.createDirs(commentsPath);
        InputStream inputStream = null;
        try {
            try {
                // The acquire is inside the try whose finally releases, so every early return
                // further down also gives the permit back.
                semaphore.acquire();
                String fileName = comment.getFileName();

                Map<String, Object> map = new HashMap<>();
                boolean needFindCity = false;
                // The fallback destination, kept when no location is known or no city radius
                // covers the point.
                String destinationId = "000000000000";
                // The location comes from the comment, then from the app's last known fix. Only in
                // those two cases is needFindCity set, which is what allows the Double casts in
                // the city loop.
                if (comment.getLocation() != null) {
                    map.put("lng", comment.getLocation().getLng());
                    map.put("lat", comment.getLocation().getLat());
                    needFindCity = true;
                } else if (AppState.getInstance() != null && AppState.getInstance().getLastLocation() != null) {
                    map.put("lng", AppState.getInstance().getLastLocation().getLng());
                    map.put("lat", AppState.getInstance().getLastLocation().getLat());
                    needFindCity = true;
                } else {
                    // With no location the coordinates are stored as the string "0"; needFindCity
                    // stays false, so the city loop and its Double casts are not reached.
                    map.put("lng", String.valueOf(0));
                    map.put("lat", String.valueOf(0));
                }

                List<City> cities = null;
                if (needFindCity) {
                    cities = AppData.getInstance().getCitiesInfo();
                    if (cities == null || cities.isEmpty()) {
                        // If the cities are not in memory yet, they are loaded from
                        // placesCache.json under the shared monitor, so that two loaders do not
                        // parse the file at the same time.
                        synchronized (AppData.CITIES_MONITOR) {
                            File file = new File(AppState.getStoragePath() + File.separator + "placesCache.json");
                            if (file.exists()) {
                                try {
                                    InputStream isCities = new FileInputStream(file);
                                    AppData.getInstance().setCitiesInfo(ResourceProvider.getInstance().parseJson(isCities, CitiesContainer.class));
                                    cities = AppData.getInstance().getCitiesInfo();
                                } catch (Exception e) {
                                    Logger2.error(TAG, "Exception!!!", e);
                                }
                            }
                        }
                    }
                }

                // A city qualifies when the haversine distance to its centre is at most radiusKm *
                // 1000. For example, a city with a 5 km radius accepts points up to 5000 from its
                // centre.
                if (cities != null && !cities.isEmpty()) {
                    HashMap<String, Double> distanceList = new HashMap<>();
                    for (City item : cities) {
                        LatLng cityCenter = item.getLocation();
                        double currentLan = (Double) map.get("lng");
                        double currentLat = (Double) map.get("lat");
                        double distance = HotelCacheUtil.haversineDistance(currentLat, currentLan, cityCenter.getLat(), cityCenter.getLng());
                        if (distance <= (item.getRadiusKm() * 1000)) {
                            distanceList.put(item.getId(), distance);
                        }
                    }
                    // Picks the nearest qualifying city. With A at 800 and B at 2500, A wins. A
                    // candidate at 1,000,000 or more cannot beat the starting minimum, which
                    // leaves the fallback id in place.
                    if (!distanceList.isEmpty()) {
                        String minDistanceId = null;
                        double minDistance = 1000000; // 1000km
                        for (Map.Entry<String, Double> entry : distanceList.entrySet()) {
                            if (entry.getValue() < minDistance) {
                                minDistance = entry.getValue();
                                minDistanceId = entry.getKey();
                            }
                        }
                        destinationId = minDistanceId == null ? "000000000000" : minDistanceId;
                    }
                }

                // Non-audio comments are stamped with the current time, and this same value names
                // the photo files and fills the time field.
                Date dateAsDate = new Date();

                long date = dateAsDate.getTime();
                map.put("time", dateAsDate.getTime());
                // An audio file is named by its recording time: the part after the last separator
                // and before the first dot is parsed as a long. For example, "rec/123456.m4a"
                // gives 123456. A name that does not parse ends the save with null before any file
                // is opened.
                if (comment.getMimeType() == Comment.CommentMimeType.AUDIO) {
                    try {
                        String result = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
                        result = result.split("\\.")[0];
                        long value = Long.parseLong(result);
                        date = value;
                        map.put("time", date);
                    } catch (Exception e) {
                        Logger2.error(TAG, "saveComment: Exception caught", e);
                        return null;
                    }
                }

                map.put("type", comment.getMimeType());

                // Photos and videos also keep the path of the original capture, which the delete
                // paths remove later.
                if (comment.getMimeType() == Comment.CommentMimeType.VIDEO || comment.getMimeType() == Comment.CommentMimeType.PHOTO) {
                    map.put("dcimfile", fileName);
                }

                String deviceId = AppState.getDeviceId();
                map.put("deviceId", deviceId);

                // All ids for this comment use the normalised day, so comments made at different
                // times on the same day share one journal, tracker container and header.
                long userJournalDate = getDateInUTC(date);
                CommentDB db = CommentDB.getInstance();
                String userJournalId = "journal_" + String.valueOf((destinationId)) + "_" + String.valueOf((userJournalDate)) + "_" + deviceId;
                Journal journal = db.getJournal(userJournalId);
                // A soft-deleted journal is revived rather than duplicated; when none exists a new
                // unsynced one is created.
                if(journal != null) {
                    if (journal.isDeletedByUser()) {
                        journal.setDeletedByUser(false);
                        CommentDB.getInstance().insertOrUpdateJournal(journal);
                    }
                } else {
                    createJournal(destinationId, userJournalDate, deviceId);
                }
                map.put("journalId", userJournalId);

                String userId = HotelInfoPreferences.getUserId();
                // The external id hashes the user, device and time together with a random suffix,
                // so even two saves with the same inputs get different ids.
                map.put("extId", getRandomStrUsuallyBasedOnMD5Hash(userId + "_" + deviceId + "_" + date));

                File file = new File(comment.getFileName());
                // A missing source file throws here and ends in the outer catch, which returns
                // null.
                inputStream = new FileInputStream(comment.getFileName());

                // Videos under 100 * 1024 * 1024 bytes (104,857,600) are stored with sync set to
                // true; larger videos and all other types start as false. The same size limit
                // decides below whether compression runs.
                if (comment.getMimeType() == Comment.CommentMimeType.VIDEO && file.length() < 100 * 1024 * 1024) {
                    map.put("sync", true);
                } else {
                    map.put("sync", false);
                }

                map.put("isDeletedByUser", false);

                int[] sizes;
                if (comment.getMimeType() == Comment.CommentMimeType.PHOTO) {
                    // The EXIF orientation is read from the original file before decoding, and is
                    // applied to each scaled copy by rotateBitmap.
                    int orientation = new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                    Bitmap full = BitmapFactory.decodeStream(inputStream);

                    // The aspect is height divided by width, with a zero width treated as 1 to
                    // avoid dividing by zero.
                    float aspect = full.getWidth() != 0 ? (float) full.getHeight() / full.getWidth() : 1f;
                    // Entries hold {height, width} pairs for the 1000, 500 and 200 targets, and
                    // the long side is fixed. For example, a 4000x3000 landscape photo has aspect
                    // 0.75 and gives {750,1000,375,500,150,200}, so the tablet copy is 1000 wide
                    // and 750 high. A 3000x4000 portrait has aspect 1.333 and gives a tablet copy
                    // of 750x1000.
                    sizes = new int[6];
                    if (full.getHeight() > full.getWidth()) {
                        sizes[0] = 1000;
                        sizes[1] = (int) (sizes[0] / aspect);
                        sizes[2] = 500;
                        sizes[3] = (int) (sizes[2] / aspect);
                        sizes[4] = 200;
                        sizes[5] = (int) (sizes[4] / aspect);
                    } else {
                        sizes[0] = (int) (1000 * aspect);
                        sizes[1] = 1000;
                        sizes[2] = (int) (500 * aspect);
                        sizes[3] = 500;
                        sizes[4] = (int) (200 * aspect);
                        sizes[5] = 200;
                    }

                    Bitmap tablet = null;
                    OutputStream outputStream = null;
                    try {
                        // createScaledBitmap takes width before height, which is why the odd index
                        // comes first.
                        tablet = Bitmap.createScaledBitmap(full, sizes[1], sizes[0], true);
                        tablet = CommentHelper.rotateBitmap(tablet, orientation);

                        // The copies are named after the comment timestamp.
                        // setCommentAsUserDeleted later finds the comment with
                        // getComment(String.valueOf(date)) and builds the same file names from
                        // that value, so the id and these names must stay in agreement.
                        File tabletFile = new File(COMMENTS_FOLDER, date + "-tablet.jpg");
                        outputStream = new FileOutputStream(tabletFile);
                        tablet.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
                        outputStream.flush();
                        outputStream.close();
                    } catch (Exception e) {
                        if (tablet != null) {
                            tablet.recycle();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        Logger2.warn(TAG, e.getMessage());
                        try {
                            inputStream.close();
                        } catch (IOException e1) {
                            Logger2.error(TAG, "saveComment: Exception caught", e1);
                        }
                        return null;
                    }
                    Bitmap mobile = null;
                    try {
                        mobile = Bitmap.createScaledBitmap(full, sizes[3], sizes[2], true);
                        mobile = CommentHelper.rotateBitmap(mobile, orientation);

                        File mobileFile = new File(COMMENTS_FOLDER, date + "-mobile.jpg");
                        outputStream = new FileOutputStream(mobileFile);
                        mobile.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
                        outputStream.flush();
                        outputStream.close();
                    } catch (Exception e) {
                        if (mobile != null) {
                            mobile.recycle();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        Logger2.warn(TAG, e.getMessage());
                        try {
                            inputStream.close();
                        } catch (IOException e1) {
                            Logger2.error(TAG, "saveComment: Exception caught", e1);
                        }
                        return null;
                    }

                    Bitmap thumb = null;
                    try {
                        thumb = Bitmap.createScaledBitmap(full, sizes[5], sizes[4], true);
                        thumb = CommentHelper.rotateBitmap(thumb, orientation);

                        File thumbFile = new File(COMMENTS_FOLDER, date + "-thumb.jpg");
                        outputStream = new FileOutputStream(thumbFile);
                        // The thumbnail uses quality 90, while the tablet and mobile copies use
                        // 75.
                        thumb.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                        outputStream.flush();
                        outputStream.close();
                    } catch (Exception e) {
                        if (thumb != null) {
                            thumb.recycle();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        Logger2.warn(TAG, e.getMessage());
                        try {
                            inputStream.close();
                        } catch (IOException e1) {
                            Logger2.error(TAG, "saveComment: Exception caught", e1);
                        }
                        return null;
                    }
                    // The full-size bitmap is recycled only after all three copies have been made
                    // from it.
                    full.recycle();
                }

                // readComment builds the entity from the collected map. If it returns null,
                // nothing is stored and the method returns null.
                Comment commentDb = CommentHelper.readComment(map, userId);
                String headerId = destinationId + "_" + String.valueOf((userJournalDate));
                if (commentDb != null) {
                    // The header key uses the normalised day, which matches the key built by the
                    // readers for the same destination.
                    db.insertOrUpdateCommentHeaderAndItem(headerId, "false", commentDb);
                    // Today's day is marked as present in the date cache for the current device
                    // and is removed from the deleted-days cache, so a day deleted earlier
                    // reappears.
                    addDateToCache(UserDb.getDateInUTC(new Date().getTime()), null, destinationId);
                    removeDateFromDeletedCache(UserDb.getDateInUTC(new Date().getTime()), null, destinationId);

                    // The tracker point uses the stored comment location only when a real location
                    // was found; otherwise it is placed at 0,0.
                    double lat = 0.0;
                    double lon = 0.0;
                    if (needFindCity) {
                        lat = commentDb.getLocation().getLat();
                        lon = commentDb.getLocation().getLng();
                    }
                    saveTracker(date, lat, lon, Tracker.TYPE.comment, deviceId, destinationId, commentDb.getId(), false);
                }
                // Compression runs on the shared thread-pool executor. Its onPostExecute takes the
                // same semaphore, so it waits until this save has released it.
                if (comment.getMimeType() == Comment.CommentMimeType.VIDEO && commentDb != null) {
                    try {
                        if (file.length() < 100 * 1024 * 1024) {
                            StuffForVideoCompress sForVideoCompress = new StuffForVideoCompress(file, date, headerId);
                            TaskCompressVideo task = new TaskCompressVideo();
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sForVideoCompress);
                        }
                    } catch (Throwable e) {
                        Logger2.error(TAG, "saveComment: Exception caught", e);
                    }
                }
                // On success the source stream is closed here; the failure path below closes it in
                // the same way.
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger2.error(TAG, "saveComment: Exception caught", e);
                }

                return commentDb;
            } catch (Exception e) {
                e.printStackTrace();
                Logger2.error(TAG, "saveComment: Exception caught", e);
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger2.error(TAG, "saveComment: Exception caught", e);
                }
            }
            return null;
        } finally {
            semaphore.release();
        }
    }

    /**
     * Returns the stored days for a destination, falling back to the selected destination, or an
     * empty list if neither is known.
     */
    public List<Long> getAllDates(String destinationId) {
        if (destinationId == null) {
            destinationId = AppPreferences.instance.getDestinationId();
        }

        List<Long> ret = new ArrayList<>();
        if (destinationId == null) {
            return ret;
        }

        CommentDB db = CommentDB.getInstance();
        ret.addAll(db.getAllDatesForDestination(destinationId));
        return ret;
    }

    /**
     * Gathers days from every device's date container for the destination. A day counts only when
     * its tracker container still exists, and a day present for several devices appears once.
     * Containers are named "destination_device", and names that do not split into exactly two
     * parts are skipped.
     */
    public List<Long> getAllDatesForAllDevices(String destinationId, boolean deleteInvalidFiles) {
        List<Long> ret = new ArrayList<>();
        if (instance == null) {
            return ret;
        }

        CommentDB db = CommentDB.getInstance();
        // The flag is passed on to CommentDB when the tracker container ids are listed, before any
        // date is checked.
        List<String> translistIds = db.getAllTrackerContainerIds(deleteInvalidFiles);

        if (destinationId == null) {
            destinationId = AppPreferences.instance.getDestinationId();
        }

        List<String> list = db.getAllDateContainerIds();
        for (String item : list) {
            if (!item.startsWith(destinationId)) {
                continue;
            }

            String[] arr = item.split("_");
            if (arr.length != 2) {
                continue;
            }

            List<Long> datesForDestination = new ArrayList<>();
            datesForDestination.addAll(db.getAllDatesForContainer(item));

            String deviceId = arr[1];
            for (long date : datesForDestination) {
                // For example, containers "d1_A" and "d1_B" both holding day X, with tracker
                // containers present for both, add X to the result once.
                if (translistIds.contains("tracker_" + String.valueOf((destinationId)) + "_" + String.valueOf((date)) + "_" + deviceId) && !ret.contains(date)) {
                    ret.add(date);
                }
            }
        }

        return ret;
    }

    /**
     * Has the same filters as getAllDatesForAllDevices, but groups the days by the device part of
     * the container name.
     */
    public Map<String, List<Long>> getAllDatesForAllDevicesAsMap(String destinationId, boolean deleteInvalidFiles) {
        Map<String, List<Long>> ret = new HashMap<>();
        if (instance == null) {
            return ret;
        }

        CommentDB db = CommentDB.getInstance();
        List<String> translistIds = db.getAllTrackerContainerIds(deleteInvalidFiles);

        if (destinationId == null) {
            destinationId = AppPreferences.instance.getDestinationId();
        }

        List<String> list = db.getAllDateContainerIds();
        for (String item : list) {
            if (!item.startsWith(destinationId)) {
                continue;
            }

            String[] arr = item.split("_");
            if (arr.length != 2) {
                continue;
            }

            List<Long> ld = new ArrayList<>();
            List<Long> datesForDestination = new ArrayList<>();
            datesForDestination.addAll(db.getAllDatesForContainer(item));

            String deviceId = arr[1];
            for (long date : datesForDestination) {
                if (!translistIds.contains("tracker_" + String.valueOf((destinationId)) + "_" + String.valueOf((date)) + "_" + deviceId)) {
                    continue;
                }
                ld.add(date);
            }

            // When several containers map to the same device, the lists are merged through a
            // HashSet, which removes duplicates but does not keep order.
            if (ret.containsKey(deviceId)) {
                ld.addAll(new ArrayList(ret.get(deviceId)));
                Set<Long> result = new HashSet<>();
                result.addAll(ld);
                ld.clear();
                ld.addAll(result);
            }

            ret.put(deviceId, ld);
        }

        return ret;
    }

    /**
     * Returns the journal's external id, or null when no journal matches the composed id.
     */
    public String getJournalExtId(String deviceId, String destinationId, String date) {
        String userJournalId = "journal_" + deviceId + "_" + destinationId + "_" + date;
        CommentDB db = CommentDB.getInstance();
        Journal journal = db.getJournal(userJournalId);
        String result = null;
        if(journal != null) {
            result = journal.getExtId();
        }

        return result;
    }

    /**
     * Tries the days in order and returns the first non-null photo list. It returns null when no
     * day yields one or when the list is empty.
     */
    public List<String[]> getFirstPhotosForMonthOrYear(List<Long> days, String deviceId, String destinationId) {
        List<String[]> result = null;
        for (long day : days) {
            result = getFirstPhotosByDateFromLiteBase(day, deviceId, destinationId);
            if(result != null) {
                return result;
            }
        }

        return result;
    }

    /**
     * Prefers the photos of a photo comment for the day. Failing that, it uses the photos of the
     * earliest POI visit, found through AppData. It returns null when neither is available or when
     * the singleton is absent.
     */
    public List<String[]> getFirstPhotosByDateFromLiteBase(final long date, final String deviceId, String destinationId) {
        if (instance == null) {
            return null;
        }

        CommentDB db = CommentDB.getInstance();
        if (destinationId == null) {
            destinationId = AppPreferences.instance.getDestinationId();
        }

        if (db.isCommentHeaderExist(destinationId + "_" + String.valueOf((date)))) {
            List<Comment> commentList = db.getAllCommentsForHeader(destinationId + "_" + String.valueOf((date)));
            if (commentList != null && !commentList.isEmpty()) {

                List<Comment> commentListPhoto = new ArrayList<>();
                for (Comment item : commentList) {

                    if (item.isDeletedByUser()) {
                        continue;
                    }

                    // With a device id, items without a device and items from other devices are
                    // skipped; with null, every device is considered.
                    if (deviceId != null && item.getDeviceId() == null ) {
                        continue;
                    }

                    if (deviceId != null && !item.getDeviceId().equals(deviceId)) {
                        continue;
                    }

                    Comment.CommentMimeType mimeType = item.getMimeType();

                    if(mimeType != null && (mimeType.equals(Comment.CommentMimeType.PHOTO)
                                            || mimeType.equals("PHOTO"))) {
                        commentListPhoto.add(item);
                        // The loop stops at the first photo comment in list order.
                        break;
                    }
                }

                if (!commentListPhoto.isEmpty()) {
                    if (commentListPhoto.size() > 1) {
                        Collections.sort(commentListPhoto, new Comparator<Comment>() {
                            @Override
                            public int compare(Comment lhs, Comment rhs) {
                                return lhs.compareTo(rhs);
                            }
                        });
                    }

                    Poi commentComm = CommentHelper.convertToPoi(commentListPhoto.get(0));
                    if(commentComm != null) {
                        return commentComm.getPhotos();
                    }
                }
                List<Event> eventPoiList = new ArrayList<>();
                for (Comment item : commentList) {

                    if (item.isDeletedByUser()) {
                        continue;
                    }

                    if (deviceId != null && item.getDeviceId() == null ) {
                        continue;
                    }

                    if (deviceId != null && !item.getDeviceId().equals(deviceId)) {
                        continue;
                    }

                    // Only entries without a mime type, which are POI visits, take part in this
                    // fallback.
                    if (item.getMimeType() != null) {
                        continue;
                    }

                    Event eventPoi = new Event();
                    eventPoi.setType(Event.EventType.POI);
                    eventPoi.setTime(item.getDate());
                    if (item.getObjectId() != null) eventPoi.setObjectId(item.getObjectId());
                    eventPoiList.add(eventPoi);
                }
                // Events are ordered by Event.compareTo, and the first one's objectId is resolved
                // through AppData. An unknown POI id gives null.
                if (!eventPoiList.isEmpty()) {
                    if (eventPoiList.size() > 1) {
                        Collections.sort(eventPoiList, new Comparator<Event>() {
                            @Override
                            public int compare(Event lhs, Event rhs) {
                                return lhs.compareTo(rhs);
                            }
                        });
                    }

                    String poiId = eventPoiList.get(0).getObjectId();
                    PoiItem pitem = AppData.getInstance().getPoiById(poiId);
                    if(pitem != null) {
                        return pitem.poi.getPhotos();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Goes through the singleton and stops at the first day that has a video; an empty list gives
     * false.
     */
    public boolean isVideoAvailableForMonthOrYear(List<Long> days, String deviceId, String destinationId) {
        boolean result = false;
        for (long day : days) {
            result = getInstance(AGApplication.instance.getApplicationContext()).isVideoAvailable(day, deviceId, destinationId);
            if(result) {
                return result;
            }
        }

        return result;
    }

    /**
     * Items with no device id are still counted when a device id is given, because only a non-null
     * id that differs is skipped.
     */
    public boolean isVideoAvailable(long date, String deviceId, String destinationId) {
        if (instance == null) {
            return false;
        }

        if (destinationId == null) {
            destinationId = AppPreferences.instance.getDestinationId();
        }

        CommentDB db = CommentDB.getInstance();
        List<Comment> commentList = db.getAllCommentsForHeader(destinationId + "_" + String.valueOf((date)));
        if (commentList != null) {
            for (Comment item : commentList) {
                if (item.isDeletedByUser()) {
                    continue;
                }

                if (deviceId != null && item.getDeviceId() != null && !item.getDeviceId().equals(deviceId)) {
                    continue;
                }

                if(item.getMimeType() != Comment.CommentMimeType.VIDEO) {
                    continue;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Stops at the first day that has an audio comment; an empty list gives false.
     */
    public boolean isAudioAvailableForMonthOrYear(List<Long> days, String deviceId, String destinationId) {
        boolean result = false;
        for (long day : days) {
            result = getInstance(AGApplication.instance.getApplicationContext()).isAudioAvailable(day, deviceId, destinationId);
            if(result) {
                return result;
            }
        }

        return result;
    }

    /**
     * Has the same device rule as isVideoAvailable, but looks for the AUDIO type.
     */
    public boolean isAudioAvailable(long date, String deviceId, String destinationId) {
        if (instance == null) {
            return false;
        }

        if (destinationId == null) {
            destinationId = AppPreferences.instance.getDestinationId();
        }

        CommentDB db = CommentDB.getInstance();
        List<Comment> commentList = db.getAllCommentsForHeader(destinationId + "_" + String.valueOf((date)));
        if (commentList != null) {
            for (Comment item : commentList) {
                if (item.isDeletedByUser()) {
                    continue;
                }

                if (deviceId != null && item.getDeviceId() != null && !item.getDeviceId().equals(deviceId)) {
                    continue;
                }

                if(item.getMimeType() != Comment.CommentMimeType.AUDIO) {
                    continue;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * True when any non-deleted media comment of the device, for the selected destination, is
     * already marked as synced.
     */
    public boolean isDaySync(long date, String deviceId) {
        if (instance == null) {
            return false;
        }

        if (deviceId == null) {
            deviceId = AppState.getDeviceId();
        }

        CommentDB db = CommentDB.getInstance();
        List<Comment> commentList = db.getAllCommentsForHeader(AppPreferences.instance.getDestinationId() + "_" + String.valueOf((date)));
        for (Comment item : commentList) {
            if (!item.isDeletedByUser() && item.getMimeType() != null && item.getDeviceId() != null
                    && item.getDeviceId().equals(deviceId) && item.isSync()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes a whole day for one device and returns true on success. The date is put directly
     * into the ids, so it must already be normalised. Null device and destination fall back to the
     * current ones. Work runs under the semaphore.
     */
    public boolean deleteDayDocuments(long date, String deviceId, String destination) {
        if(deviceId == null) {
            deviceId = AppState.getDeviceId();
        }

        if(destination == null) {
            destination = AppPreferences.instance.getDestinationId();
        }

        boolean ok = false;
        try {
            semaphore.acquire();

            long userJournalDate = date;
            String userJournalId = "journal_" + destination + "_" + String.valueOf((userJournalDate)) + "_" + deviceId;
            String userTrackerId = "tracker_" + destination + "_" + String.valueOf((userJournalDate)) + "_" + deviceId;
            CommentDB db = CommentDB.getInstance();
            Journal journal = db.getJournal(userJournalId);
            // A synced journal is only flagged as deleted, so that
            // deleteJournalOnSQLServerIfNeeded can report the deletion later; an unsynced one is
            // removed at once. When no journal exists this call throws, and the method returns
            // false before anything is deleted.
            if(journal.isSync()) {
                journal.setDeletedByUser(true);
                db.insertOrUpdateJournal(journal);
            } else {
                db.deleteJournal(journal.getId());
            }
            db.deleteTrackerContainer(userTrackerId);

            HashSet<String> fileNames = new HashSet<>();
            HashMap<String, Comment.CommentMimeType> commentsIds = new HashMap<>();
            // The header is shared by all devices, so only this device's items are collected for
            // deletion.
            List<Comment> commentList = db.getAllCommentsForHeader(destination + "_" + String.valueOf((date)));

            for (Comment item : commentList) {
                if(item.getDeviceId().equals(deviceId)) {
                    commentsIds.put(item.getId(), item.getMimeType());
                    String fileName = item.getFileName();
                    if (fileName != null) {
                        fileNames.add(fileName);
                    }
                }
            }
            db.deleteCommentItems(commentsIds.keySet());
            List<String> list = db.getAllCommentIdsForHeader(destination + "_" + String.valueOf((date)));
            // The header is removed only when no items from other devices remain in it.
            if(list.isEmpty()) {
                db.deleteCommentHeaderAndAllItsItems(destination + "_" + String.valueOf((date)));
            }

            // Photos have three derived copies named after the comment id; every other type has a
            // single "<id>.mp4". Entries with no mime type have no files.
            for (String id : commentsIds.keySet()) {
                try {
                    if (commentsIds.get(id) != null) {
                        File file;
                        if (commentsIds.get(id) == Comment.CommentMimeType.PHOTO) {
                            String fileName = id + "-tablet.jpg";
                            file = new File(COMMENTS_FOLDER, fileName);
                            if (file.exists()) {
                                file.delete();
                            }

                            fileName = id + "-mobile.jpg";
                            file = new File(COMMENTS_FOLDER, fileName);
                            if (file.exists()) {
                                file.delete();
                            }

                            fileName = id + "-thumb.jpg";
                            file = new File(COMMENTS_FOLDER, fileName);
                            if (file.exists()) {
                                file.delete();
                            }
                        } else {
                            String fileName = id + ".mp4";
                            file = new File(COMMENTS_FOLDER, fileName);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger2.error(TAG, "Exception!!!", e);
                }
            }
            // Original capture paths are deleted separately. Each deletion is guarded on its own,
            // so one failure does not stop the rest.
            for (String fileName : fileNames) {
                try {
                    File file = new File(fileName);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                    Logger2.error(TAG, "Exception!!!", e);
                }
            }
            // The day moves from the date cache to the deleted-days cache for this device and
            // destination.
            removeDateFromCache(date, deviceId, destination);
            addDateToDeletedCache(date, deviceId, destination);
            ok = true;
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
        } finally {
            semaphore.release();
        }

        return ok;
    }

    /**
     * Stores a pulled estimation unchanged, keeping its own status, stay, user and date. The id
     * "estimation-stay-object" matches the one used by saveObjectEstimation, so it overwrites a
     * local record for the same object.
     */
    public void saveObjectEstimationAsIs(ObjectEstimation estimation) throws Exception {
        long date = estimation.getDate();
        String stayId = estimation.getStayId();
        String userId = estimation.getUserId();
        String objectId = estimation.getObjectId();
        String status = estimation.getStatus();
        String id = "estimation-" + stayId + "-" + objectId;
        CommentDB db = CommentDB.getInstance();
        db.insertOrUpdateEstimation(id, stayId, userId, objectId, date + "", status, estimation.getEstimations());
    }

    /**
     * Records a local edit with status "Updated", the current time and the current stay and user.
     * Because the status is not "Sync", the next push sends it.
     */
    public void saveObjectEstimation(ObjectEstimation estimation) throws Exception {
        long date = new Date().getTime();
        String id = "estimation-" + AppPreferences.instance.getStayId() + "-" + estimation.getObjectId();
        String stayId = AppPreferences.instance.getStayId();
        String userId = HotelInfoPreferences.getUserId();
        String objectId = estimation.getObjectId();
        String status = "Updated";
        CommentDB db = CommentDB.getInstance();
        db.insertOrUpdateEstimation(id, stayId, userId, objectId, date + "", status, estimation.getEstimations());
    }

    /**
     * Returns a new empty estimation when the singleton or the database file is missing, or when
     * the lookup throws; otherwise it returns whatever CommentDB gives, which may be null.
     */
    public ObjectEstimation getObjectEstimation(String objectId) {
        ObjectEstimation estimation = new ObjectEstimation();
        if(instance != null) {
            if(!CommentDB.isDBFileExist()) {
                return estimation;
            }

            try {
                String id = "estimation-" + AppPreferences.instance.getStayId() + "-" + objectId;
                CommentDB db = CommentDB.getInstance();
                estimation = db.getObjectEstimation(id);
            } catch (Exception e) {
                Logger2.error(TAG, "Exception!!!", e);
            }
        }

        return estimation;
    }

    /**
     * Normalises the date, then merges comment and POI events from the day's header with tracker
     * events from this device's container, and sorts them with Event.compareTo.
     */
    public List<Event> getEventsByDate(long date, String deviceId) {
        List<Event> ret = new ArrayList<>();
        if (instance == null) {
            return ret;
        }

        if (deviceId == null) {
            deviceId = AppState.getDeviceId();
        }

        CommentDB db = CommentDB.getInstance();
        List<Event> eventCommentList = readCommentsPoisDocument(db.getAllCommentsForHeader(AppPreferences.instance.getDestinationId() + "_" + String.valueOf(getDateInUTC((date)))), deviceId);
        TrackersContainer trackersContainer = db.getTrackersContainer("tracker_" +
                AppPreferences.instance.getDestinationId() + "_" + String.valueOf(getDateInUTC((date))) + "_" + deviceId);
        List<Event> eventTrackerList = new ArrayList<>();
        if (trackersContainer != null) {
            eventTrackerList = readTrackerContainer(trackersContainer);
        }

        ret.addAll(eventCommentList);
        ret.addAll(eventTrackerList);

        if (ret.size() > 1) {
            Collections.sort(ret, new Comparator<Event>() {
                @Override
                public int compare(Event lhs, Event rhs) {
                    return lhs.compareTo(rhs);
                }
            });
        }

        return ret;
    }

    /**
     * Records a POI marker at the event's location for the current device and the selected
     * destination.
     */
    public void savePoiEvent(Event event) {
        saveTracker(event.getDate(), event.getLocation().getLat(), event.getLocation().getLng(), Tracker.TYPE.poi,
                AppState.getDeviceId(), null, event.getObjectId(), false);
    }

    /**
     * The date is used as given, so it must already be normalised. The points come out in the
     * map's iteration order, not sorted by time.
     */
    public List<Tracker> getTrackers(String destinationId, long date, String deviceId) {
        CommentDB db = CommentDB.getInstance();
        String trackerContainerId = "tracker_" + destinationId + "_" + String.valueOf(date) + "_" + deviceId;
        TrackersContainer trackersContainer = db.getTrackersContainer(trackerContainerId);

        if (trackersContainer != null && trackersContainer.getTrack() != null) {
            Map<String, Tracker> trs = trackersContainer.getTrack();
            List<Tracker> trakersList = new ArrayList<>();
            try {
                for (String key : trs.keySet()) {
                    trakersList.add(trs.get(key));
                }
            } catch (Exception e) {
                Logger2.error(TAG, "Exception!!!, getTrackers(), tracker_" + destinationId + "_" + String.valueOf(date) + "_" + deviceId, e);
            }
            return trakersList;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Collects the destination part of each date container name, once per destination. With
     * checkDates, a destination is kept only if getAllDatesForAllDevices finds at least one day
     * with a tracker; the same flag is also passed on as deleteInvalidFiles.
     */
    public List<String> getUserDestinationIds(boolean checkDates) {
        List<String> ret = new ArrayList<>();
        if (instance == null) {
            return ret;
        }

        List<String> checkedIds = new ArrayList<>();
        for (String containerId : CommentDB.getInstance().getAllDateContainerIds()) {
            String[] arr = containerId.split("_");
            if (ret.contains(arr[0])) {
                continue;
            }

            if (checkDates) {
                if (checkedIds.contains(arr[0])) {
                    continue;
                }
                checkedIds.add(arr[0]);
                if (getInstance(null).getAllDatesForAllDevices(arr[0], checkDates).isEmpty()) {
                    continue;
                }
            }
            ret.add(arr[0]);
        }

        return ret;
    }

    /**
     * Converts each stored point into a TRACKER event with the same time and position; points of
     * the start type become TRACKER_START.
     */
    private static List<Event> readTrackerContainer(TrackersContainer trackersContainer) {
        List<Event> result = new ArrayList<>();
        try {
            for (String tracker : trackersContainer.getTrack().keySet()) {
                Tracker currentTracker = trackersContainer.getTrack().get(tracker);

                Event event = new Event();
                LatLng location = new LatLng(currentTracker.getLat(), currentTracker.getLng());
                event.setLocation(location);
                event.setTime(currentTracker.getTime());
                event.setDate(currentTracker.getTime());
                event.setType(Event.EventType.TRACKER);
                if (currentTracker.getType() != null && currentTracker.getType() == Tracker.TYPE.start) {
                    event.setType(Event.EventType.TRACKER_START);
                }

                result.add(event);
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
        }
        return result;
    }

    /**
     * Keeps non-deleted items from the given device or with no device. Items without a mime type
     * become POI events, the rest COMMENT events, and the comment id is the object id when no POI
     * id is set.
     */
    private static List<Event> readCommentsPoisDocument(List<Comment> commentList, String deviceId) {
        List<Event> resultList = new ArrayList<>();
        if (deviceId == null) {
            deviceId = AppState.getDeviceId();
        }

        for (Comment item : commentList) {
            if (item.isDeletedByUser()) {
                continue;
            }

            Event eventComment = new Event();
            if (item.getDeviceId() == null || item.getDeviceId().equals(deviceId)) {
                eventComment.setType(item.getMimeType() == null ? Event.EventType.POI : Event.EventType.COMMENT);
                eventComment.setTime(item.getDate());
                eventComment.setDate(item.getDate());
                if(item.getObjectId() != null) eventComment.setObjectId(item.getObjectId());
                else eventComment.setObjectId(item.getId());

                LatLng location = new LatLng(item.getLocation().getLat(), item.getLocation().getLng());
                eventComment.setLocation(location);
                resultList.add(eventComment);
            }
        }

        return resultList;
    }

    /**
     * The context is not used. The first call creates the singleton and later calls return the
     * same one.
     */
    public static UserDb getInstance(Context context) {
        if (instance == null) {
            instance = new UserDb();
        }

        return instance;
    }

    /**
     * After this, the next plain saveTracker call writes a start marker.
     */
    public static void resetTracker() {
        lastTracker = null;
    }

    /**
     * Maps a timestamp to a day key at 12:00:00.000 UTC. If the local and UTC weekday of the
     * instant agree, it returns noon UTC of that day; otherwise it returns noon UTC of the day
     * after. For example, local 01:30 in a UTC+3 zone is 22:30 UTC on the previous day: the
     * weekdays differ, so 24 hours are added and the result is noon UTC of the local day.
     */
    public static Long getDateInUTC(long userJournalDate) {
        try {
            Calendar calendarZero = Calendar.getInstance();
            calendarZero.setTimeInMillis(userJournalDate);
            calendarZero.set(Calendar.HOUR_OF_DAY, 12);
            calendarZero.set(Calendar.MINUTE, 0);
            calendarZero.set(Calendar.SECOND, 0);
            calendarZero.set(Calendar.MILLISECOND, 0);

            Calendar calendarUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendarUTC.setTimeInMillis(userJournalDate);
            calendarUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            calendarUTC.set(Calendar.HOUR_OF_DAY, 12);
            calendarUTC.set(Calendar.MINUTE, 0);
            calendarUTC.set(Calendar.SECOND, 0);
            calendarUTC.set(Calendar.MILLISECOND, 0);

            if (calendarZero.get(Calendar.DAY_OF_WEEK) == calendarUTC.get(Calendar.DAY_OF_WEEK)) {
                return calendarUTC.getTimeInMillis();
            } else {
                calendarUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendarUTC.setTimeInMillis(userJournalDate + 86400000L);
                calendarUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
                calendarUTC.set(Calendar.HOUR_OF_DAY, 12);
                calendarUTC.set(Calendar.MINUTE, 0);
                calendarUTC.set(Calendar.SECOND, 0);
                calendarUTC.set(Calendar.MILLISECOND, 0);
                return calendarUTC.getTimeInMillis();
            }

        } catch (Exception | Error e) {
            Calendar calendarZone = Calendar.getInstance();
            calendarZone.setTimeInMillis(userJournalDate);
            calendarZone.set(Calendar.HOUR_OF_DAY, 12);
            calendarZone.set(Calendar.MINUTE, 0);
            calendarZone.set(Calendar.SECOND, 0);
            calendarZone.set(Calendar.MILLISECOND, 0);
            int offset = calendarZone.get(Calendar.ZONE_OFFSET) + calendarZone.get(Calendar.DST_OFFSET);
            return calendarZone.getTimeInMillis() + offset;
        }
    }

    /**
     * Builds a model journal with a fresh random id, link access, the current user, device and
     * destination, and the current time.
     */
    public static com.cyrotia.model.Journal getNewJournal() {
        com.cyrotia.model.Journal journal = new com.cyrotia.model.Journal();

        // gen id
        String id = getNewId();

        // params
        journal.setId(id);
        journal.setUserId(HotelInfoPreferences.getUserId());
        journal.setAccess(com.cyrotia.model.Journal.JACCESS.lnk);
        journal.setDeviceCode(AppState.getDeviceId());
        journal.setDestinationId(AppPreferences.instance.getDestinationId());
        journal.setDate(System.currentTimeMillis());

        return journal;
    }

    public static void setInstanceToNull() {
        UserDb.instance = null;
    }

    /**
     * Hashes the user id with two random strings and the current time, so each call gives a new
     * 32-character id.
     */
    public static String getNewId() {
        return getRandomStrUsuallyBasedOnMD5Hash(
                HotelInfoPreferences.getUserId() + "_" +
                        getRandomStr(40) + "_" +
                        System.currentTimeMillis() + "." +
                        getRandomStr(16));
    }

    /**
     * Draws count characters from the pool using the shared SecureRandom; a count of 0 gives an
     * empty string.
     */
    public static String getRandomStr(int count) {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i<count; i++) {
            sb.append(alphaNumeric.charAt(rnd.nextInt(alphaNumeric.length())));
        }
        return sb.toString();
    }

    /**
     * Appends 16 random characters to the key, hashes it with MD5 and returns the digest as hex,
     * left-padded to 32 characters (a 30-character hex value gains two zeros). If MD5 is
     * unavailable, it returns 32 random characters instead.
     */
    private static String getRandomStrUsuallyBasedOnMD5Hash(String key) {
        String result =  null;
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            // ok
        }
        if(md == null) {
            result = getRandomStr(32);
        } else {
            key = key + getRandomStr(16);
            md.update(key.getBytes(), 0, key.length());
            result = new BigInteger(1, md.digest()).toString(16);
            while(result.length() < 32) {
                result = "0" + result;
            }
        }
        return result;
    }

    /**
     * Inserts a journal for the given day and device with an external id hashed from user, device
     * and day, the current hotel id, and two string flags set to "false". Failures are logged and
     * not thrown.
     */
    private void createJournal(String destinationId, long date, String deviceId) {
        try {
            String userJournalId = "journal_" + destinationId + "_" + String.valueOf((date)) +
                    "_" + deviceId;
            long dt = date;
            String extId = getRandomStrUsuallyBasedOnMD5Hash(HotelInfoPreferences.getUserId() +
                    "_" + deviceId + "_" + dt);
            CommentDB.getInstance().insertOrUpdateJournal(userJournalId, extId, HotelInfoPreferences.getUserId(), destinationId,
                    AppPreferences.instance.getHotelId(), deviceId, dt + "",
                    "false", "false");
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
        }
    }

    /**
     * A null markerType means a plain position. If it lies within 3 units of the last point, only
     * that point's end time is extended and nothing is written. Otherwise the point is merged into
     * the day's tracker container under its time, so a second point at the same millisecond
     * replaces the first.
     */
    public void saveTracker(long date, double lat, double lon, Tracker.TYPE markerType, String deviceId, String destinationId, String objectId, boolean adBottom) {
        if (markerType == null && checkLastTrackerDistance(lat, lon, lastTracker)) {
            lastTracker.setEnd(date);
            return;
        }

        try {
            // Before the first typed marker other than a comment, a plain point is written at the
            // same place, and that point becomes the start marker. For example, a first POI event
            // stores a start marker and then the POI marker.
            if (lastTracker == null && markerType != null && markerType != Tracker.TYPE.comment) {
                saveTracker(date, lat, lon, null, deviceId, destinationId, objectId, false);
            }

            Tracker.TYPE m = markerType;
            // A plain point written while no last tracker exists is stored as the start of the
            // track.
            if (lastTracker == null && markerType == null) {
                m = Tracker.TYPE.start;
            }

            long userJournalDate = getDateInUTC((date));

            Tracker tracker = new Tracker();
            tracker.setTime(date);
            tracker.setLat(lat);
            tracker.setLng(lon);
            tracker.setType(m);
            tracker.setObjectId(objectId);

            if (deviceId == null) {
                deviceId = AppState.getDeviceId();
            }

            if (destinationId == null) {
                destinationId = AppPreferences.instance.getDestinationId();
            }

            String docId = "tracker_" + destinationId + "_" + String.valueOf((userJournalDate)) + "_" + deviceId;
            Map<String, Tracker> mapTrack = new HashMap<>();
            mapTrack.put(String.valueOf(tracker.getTime()), tracker);

            CommentDB db = CommentDB.getInstance();
            String userJournalId = "journal_" + String.valueOf((destinationId)) + "_" + String.valueOf((userJournalDate)) + "_" + deviceId;
            // As in saveComment, a soft-deleted journal is revived and a missing one is created,
            // so every tracker container has a journal behind it.
            Journal journal = db.getJournal(userJournalId);
            if(journal != null) {
                if (journal.isDeletedByUser()) {
                    journal.setDeletedByUser(false);
                    CommentDB.getInstance().insertOrUpdateJournal(journal);
                }
            } else {
                createJournal(destinationId, userJournalDate, deviceId);
            }

            db.insertOrUpdateTrackerContainerWithTracks(docId, deviceId, userJournalId,
                    "false", mapTrack);

            // lastTracker is updated only after the database write succeeds, so a failed write
            // leaves the distance check using the previous point.
            lastTracker = tracker;
            addDateToCache(userJournalDate, null, destinationId);
            removeDateFromDeletedCache(userJournalDate, null, destinationId);
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
        }
    }

    /**
     * True only when a last point exists and the haversine distance to it is below 3.
     */
    private boolean checkLastTrackerDistance(double lat, double lon, Tracker lastTracker) {
        boolean traker = false;
        if (lastTracker != null) {
            double distance = HotelCacheUtil.haversineDistance(lat, lon, lastTracker.getLat(), lastTracker.getLng());
            if (distance < 3) {
                traker = true;
            }
        }

        return traker;
    }

    /**
     * Soft-deletes a single comment whose id is its timestamp, and deletes its files. It returns
     * {normalised day, original path, device id}, or an empty two-element array when the singleton
     * or the comment is missing or the file cleanup throws.
     */
    public String[] setCommentAsUserDeleted(long date, String destinationId) {
        try {
            semaphore.acquire();

            String[] result = new String[3];

            if (instance == null) {
                return new String[2];
            }

            if (destinationId == null) {
                destinationId = AppPreferences.instance.getDestinationId();
            }

            CommentDB db = CommentDB.getInstance();
            long dateToInUTC = getDateInUTC(date);
            // The comment is looked up by the raw timestamp, while the day key is used only for
            // the header it is written back to.
            Comment c = db.getComment(String.valueOf((date)));
            if (c == null) {
                return new String[2];
            }

            result[0] = dateToInUTC + "";

            try {
                if (c.getMimeType() == Comment.CommentMimeType.PHOTO) {
                    File file = new File(COMMENTS_FOLDER + date + "-tablet.jpg");
                    if (file.exists()) {
                        file.delete();
                    }

                    file = new File(COMMENTS_FOLDER + date + "-mobile.jpg");
                    if (file.exists()) {
                        file.delete();
                    }

                    file = new File(COMMENTS_FOLDER + date + "-thumb.jpg");
                    if (file.exists()) {
                        file.delete();
                    }
                } else {
                    File file = new File(COMMENTS_FOLDER + date + ".mp4");
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
                return new String[2];
            }

            if (c.getFileName() != null) {
                result[1] = c.getFileName();
                try {
                    File file = new File(c.getFileName());
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                    Logger2.error(TAG, "Exception!!!", e);
                }
            }

            result[2] = c.getDeviceId();

            // The comment is kept with deleted set and sync cleared, so the next push sends a
            // delete command for it.
            c.setDeletedByUser(true);
            c.setSync(false);
            db.insertOrUpdateCommentHeaderAndItem(destinationId + "_" + dateToInUTC, "false", c);

            return result;
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
            return new String[2];
        } finally {
            semaphore.release();
        }
    }

    /**
     * Reads a tracker from a generic map by parsing the string form of each value; a type of
     * "start" marks the track start.
     */
    private static Event trackerToEvent(Map<String, Object> tracker) {
        Event event = new Event();
        LatLng location = new LatLng(Double.valueOf(tracker.get("lat").toString()), Double.valueOf(tracker.get("lng").toString()));
        event.setLocation(location);
        event.setDate(Long.valueOf(tracker.get("time").toString()));
        event.setTime(Long.valueOf(tracker.get("time").toString()));
        event.setType(Event.EventType.TRACKER);
        if (tracker.get("type") != null && tracker.get("type").toString().equals("start")) {
            event.setType(Event.EventType.TRACKER_START);
        }
        return event;
    }

    private void log(String message) {
    }

    /**
     * Starts a sync run only when none is in progress, the connection is usable and a login is
     * stored. It passes the stamp saved before the run.
     */
    public void tryOneShotPushPullViaRest() {
        if(!AppData.getInstance().isUserPushPullViaRestRunning() && AppState.isConnectionUsable() && !HotelInfoPreferences.getLogin().isEmpty()) {
            interactWihSQLServer(AppPreferences.instance.getLastTimeStampFromServer());
        }
    }

    /**
     * Runs a full pull-then-push cycle. The running flag is tested and set inside
     * synchronized(this), so two callers on this instance cannot both start. The flag is cleared
     * here on error or when there are no comment headers; otherwise the last comment push clears
     * it, directly or through its background task.
     */
    private void interactWihSQLServer(long stamp) {
        if(UserDb.instance == null) {
            AppData.getInstance().setUserPushPullViaRestRunning(false);
            return;
        }

        synchronized (this) {
            if (AppData.getInstance().isUserPushPullViaRestRunning()) {
                return;
            }
            AppData.getInstance().setUserPushPullViaRestRunning(true);
        }

        try {

            ArrayList<String> estimation = new ArrayList<>();
            ArrayList<String> journalsWithDeletedTrue = new ArrayList<>();
            ArrayList<String> trackerContainers = new ArrayList<>();
            ArrayList<String> commentItems = new ArrayList<>();

            CommentDB db = CommentDB.getInstance();

            // Without the database file nothing is collected, so only the pull and apply steps do
            // any work.
            if(CommentDB.isDBFileExist()) {
                setUserIdsForNonAnonymous(db);

                estimation.addAll(db.getAllEstimationHeaderIds());
                journalsWithDeletedTrue.addAll(db.getAllJournalIds());
                trackerContainers.addAll(db.getAllTrackerContainerIds());
                commentItems.addAll(db.getAllCommentHeaderIds());
            }

            BooleanWrapper isRestDownloadNeeded = new BooleanWrapper(false);

            // get user stuff
            List<Map<String, Object>> list = new ArrayList<>();
            // The pull runs whenever the wrapper's value is false, which is how it is created just
            // above.
            if(!isRestDownloadNeeded.value) {
                pullObjectsFromSQLServer(list);
            }

            // Pulled changes are applied before anything is pushed, so journals and comments
            // already on the server are present locally before local items are checked.
            updateDevice(list, stamp, commentItems);

            // push docs one by one
            for(String ext : estimation) {
                pushEstimationFromLiteBaseToSQLServer(ext);
            }
            // Journal deletions and trackers are pushed before comments. A tracker push marks its
            // journal as synced, and comment pushes require a synced journal.
            for(String ext : journalsWithDeletedTrue) {
                deleteJournalOnSQLServerIfNeeded(ext);
            }
            for(String ext : trackerContainers) {
                pushTrackerFromLiteBaseToSQLServer(ext);
            }
            // Only the last header gets isFinalArg true. With 3 headers the calls receive false,
            // false, true, and only the last one clears the running flag.
            boolean isFinalArg = false;
            int counter = 1;
            Iterator<String> iterator = commentItems.iterator();
            while(iterator.hasNext()) {
                String ext = iterator.next();
                if(counter == commentItems.size()) {
                    isFinalArg = true;
                }
                pushCommentFromLiteBaseToSQLServer(ext, isFinalArg);
                counter++;
            }

            // unblock MANUAL push/pull via REST
            if(commentItems.isEmpty()) {
                AppData.getInstance().setUserPushPullViaRestRunning(false);
            }
        } catch (Exception e) {
            // On failure the stored stamp is set back to the value read at the start, so the next
            // run pulls the same changes again.
            AppData.getInstance().setUserPushPullViaRestRunning(false);
            AppPreferences.instance.setLastTimeStampFromServer(stamp);
            Logger2.error(TAG, "Exception!!!", e);
        }
    }

    /**
     * Skips estimations already marked "Sync". Otherwise it sends the estimation as UserVotes and
     * marks it "Sync" when the response has a UserVotes entry with a status and no error.
     */
    private void pushEstimationFromLiteBaseToSQLServer(String ext) {
        try {
            CommentDB commentDb = CommentDB.getInstance();
            ObjectEstimation estimation = commentDb.getObjectEstimation(ext);
            if(estimation.getStatus() != null && estimation.getStatus().equals("Sync")) {
                return;
            }

            UserVotes userVotes = new UserVotes();
            userVotes.setUserId(estimation.getUserId());
            userVotes.setObjectId(estimation.getObjectId());
            // The stay id is parsed as an Integer; a non-numeric value throws, and the catch below
            // logs it.
            userVotes.setUserStayId(Integer.valueOf(estimation.getStayId()));
            userVotes.setObjectType(QR_OBJECT.hotel);
            userVotes.setDate(estimation.getDate());
            Map<String, UserVote> votes = new HashMap<>();
            Map<String, String> hashVotes = estimation.getEstimations();
            if (hashVotes != null && !hashVotes.isEmpty()) {
                for (String qid : hashVotes.keySet()) {
                    UserVote vote = new UserVote();
                    vote.setQuestionId(qid);
                    String value = hashVotes.get(qid);
                    // Values that parse as integers become rating votes, for example "4" becomes
                    // rate 4; anything else, such as "nice", is sent as a text vote.
                    try {
                        vote.setRate(Integer.valueOf(value));
                        vote.setType(UserVote.VOTE_TYPE.q);
                    } catch (NumberFormatException en) {
                        vote.setText(value);
                        vote.setType(UserVote.VOTE_TYPE.t);
                    }
                    votes.put(qid, vote);
                }
            }

            userVotes.setVotes(votes);

            DataBox dataBox = getDataBox(null, ObjRq.CMD.push, null, userVotes);
            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
            ResponseData responseData = HttpRequestHelper.sendPostRequest("https://service.example/rest/ds/putdata", dataBox);
            if (responseData == null) {
                return;
            }

            Map<String, Object> body = responseData.getBody();
            if (body != null) {
                Object dataBoxObj = body.get("dataBox");
                if (dataBoxObj != null) {
                    Map<String, Object> dataBoxMap = (Map<String, Object>) dataBoxObj;
                    List<Map<String, Object>> listObjects = (List<Map<String, Object>>) dataBoxMap.get("objects");
                    if (listObjects == null) {
                        return;
                    }
                    for(int l = 0; l < listObjects.size(); l++) {
                        Map<String, Object> objectResponce = listObjects.get(l);
                        if(objectResponce.get("error") == null && objectResponce.get("status") != null && objectResponce.get("type") != null
                                && ((String)objectResponce.get("type")).equals("UserVotes")) {
                            commentDb.setEstimationStatus(ext, "Sync");
                            break;
                        }
                    }
                }
            }
        } catch(Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
        }
    }

    /**
     * Pushes one header whose key is "destination_day". Today's header can still be changing, so
     * only then is the semaphore taken. The finally block repeats the same test; if the key does
     * not parse, date stays 0, isDayToday(0) is false, and no release happens.
     */
    private void pushCommentFromLiteBaseToSQLServer(String key, boolean isFinalArg) {
        long date = 0;
        try {
            String[] arg = key.split("_");
            date = Long.parseLong(arg[1]);
            if (isDayToday(date)) {
                semaphore.acquire();
            }

            CommentDB db = CommentDB.getInstance();
            // Every early return clears the running flag when this is the last header, because no
            // background task will be started to do it.
            if (!db.isCommentHeaderExist(key)) {
                if (isFinalArg) {
                    AppData.getInstance().setUserPushPullViaRestRunning(false);
                }
                return;
            }

            if (db.isCommentHeaderInSync(key)) {
                if (isFinalArg) {
                    AppData.getInstance().setUserPushPullViaRestRunning(false);
                }
                return;
            }

            Map<String, DataBox> map = new HashMap<>();

            List<Comment> commentList = db.getAllCommentsForHeader(key);
            if (commentList.isEmpty()) {
                if (isFinalArg) {
                    AppData.getInstance().setUserPushPullViaRestRunning(false);
                }
                return;
            }
            for (Comment item : commentList) {
                try {
                    String itemId = item.getId();
                    String deviceId = item.getDeviceId();
                    String itemExtId = item.getExtId();

                    // Only unsynced or deleted items are sent, and only when their day journal is
                    // already synced and not deleted, since the server needs the journal first.
                    if (!item.isSync() || item.isDeletedByUser()) {
                        String docId = "journal_" + arg[0] + "_" + Long.parseLong(arg[1]) +
                                "_" + deviceId;
                        Journal journal = db.getJournal(docId);
                        if (journal == null || !journal.isSync()) {
                            continue;
                        }

                        if(journal.isDeletedByUser()) {
                            continue;
                        }

                        Comment.CommentMimeType mimeType = item.getMimeType();
                        if (mimeType == null) {
                            continue;
                        }

                        com.cyrotia.model.Comment commentMobile = new com.cyrotia.model.Comment();
                        commentMobile.setId(itemExtId);
                        commentMobile.setJournalId(journal.getExtId());
                        commentMobile.setDate(item.getDate());

                        // A deleted item is sent with a placeholder file holding the bytes of "0"
                        // and size 0, for the matching target of its type.
                        if (mimeType == Comment.CommentMimeType.PHOTO) {
                            commentMobile.setType(com.cyrotia.model.Comment.TYPE.photo);
                            if (item.isDeletedByUser()) {
                                commentMobile.setPhoto(makeImageFile(itemId, "0".getBytes(), 0));
                            }
                        } else if (mimeType == Comment.CommentMimeType.AUDIO) {
                            commentMobile.setType(com.cyrotia.model.Comment.TYPE.audio);
                            if (item.isDeletedByUser()) {
                                commentMobile.setAudio(makeAudioFile(itemId, "0".getBytes(), 0));
                            }
                        } else if (mimeType == Comment.CommentMimeType.VIDEO) {
                            commentMobile.setType(com.cyrotia.model.Comment.TYPE.video);
                            if (item.isDeletedByUser()) {
                                commentMobile.setVideo(makeVideoFile(itemId, "0".getBytes(), 0));
                            } else {
                                try {
                                    // A live video is sent only once its "<id>.mp4" exists, which
                                    // happens after compression. Until then it is skipped and
                                    // retried on a later run.
                                    if (!new File(COMMENTS_FOLDER + itemId + ".mp4").exists()) {
                                        continue;
                                    }
                                } catch (Exception e) {
                                    continue;
                                }
                            }
                        } else {
                            continue;
                        }

                        Location location = new Location();
                        location.setLat(item.getLocation().getLat());
                        location.setLng(item.getLocation().getLng());
                        commentMobile.setLocation(location);

                        // Deleted items go out with the del command and all others with push.
                        DataBox dataBox = !item.isDeletedByUser() ? getDataBox(null, ObjRq.CMD.push, commentMobile, null) :
                                getDataBox(null, ObjRq.CMD.del, commentMobile, null);
                        if (dataBox != null) {
                            map.put(itemId, dataBox);
                        }
                    }
                } catch(Exception e) {
                    Logger2.error(TAG, "Exception!!!", e);
                }
            }
            if(!map.isEmpty()) {
                // The collected boxes are handed to the sending task together with the header key,
                // the header's item count and the final flag.
                new TaskSendCommentsToSQLServer(map, key, commentList.size(), isFinalArg).execute();
            } else if (isFinalArg) {
                AppData.getInstance().setUserPushPullViaRestRunning(false);
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
            if (isFinalArg) {
                AppData.getInstance().setUserPushPullViaRestRunning(false);
            }
        } finally {
            if (UserDb.isDayToday(date)) {
                semaphore.release();
            }
        }
    }

    /**
     * Sends one tracker container as a model journal with its points. The key
     * "tracker_destination_day_device" gives the destination, day and device. It does nothing if
     * the container is already synced, has no live journal, or has no points.
     */
    private void pushTrackerFromLiteBaseToSQLServer(String ext) {
        try {
            CommentDB commentDb = CommentDB.getInstance();
            TrackersContainer trackersContainer = commentDb.getTrackersContainer(ext);
            if(trackersContainer == null) {
                return;
            }
            if(trackersContainer.isSync()) {
                return;
            }

            Journal journal = null;
            String journalId = trackersContainer.getJournalId();
            if(journalId != null) {
                journal = commentDb.getJournal(journalId);
            }

            if(journal == null || journal.isDeletedByUser()) {
                return;
            }

            String[] arg = ext.split("_");

            com.cyrotia.model.Journal mobileJournal = new com.cyrotia.model.Journal();
            mobileJournal.setId(journal.getExtId());
            mobileJournal.setDestinationId(arg[1]);
            mobileJournal.setDate(Long.parseLong(arg[2]));
            mobileJournal.setDeviceCode(arg[3]);
            // The journal's stored hotel is used, falling back to the current hotel id.
            String hotelId = journal.getObjectId();
            if(hotelId == null) {
                hotelId = AppPreferences.instance.getHotelId();
            }
            mobileJournal.setHotelId(hotelId);
            mobileJournal.setTitle("title");
            mobileJournal.setSubtitle("subtitle");
            mobileJournal.setAccess(com.cyrotia.model.Journal.JACCESS.lnk);
            mobileJournal.setUserId(journal.getUserId());
            List<Tracker> listTrack = new ArrayList<>();
            Map<String, Tracker> hashTrack = trackersContainer.getTrack();
            for (String key : hashTrack.keySet()) {
                listTrack.add(hashTrack.get(key));
            }
            mobileJournal.setTrackersList(listTrack);
            if(mobileJournal.getTrackersList().isEmpty()) {
                return;
            }
            DataBox dataBox = getDataBox(mobileJournal, ObjRq.CMD.push, null, null);
            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
            ResponseData responseData = HttpRequestHelper.sendPostRequest("https://service.example/rest/ds/putdata", dataBox);
            if (responseData == null) {
                return;
            }

            Map<String, Object> body = responseData.getBody();
            if (body != null) {
                Object dataBoxObj = body.get("dataBox");
                if (dataBoxObj != null) {
                    Map<String, Object> dataBoxMap = (Map<String, Object>) dataBoxObj;
                    List<Map<String, Object>> listObjects = (List<Map<String, Object>>) dataBoxMap.get("objects");
                    if (listObjects == null) {
                        return;
                    }
                    for(int l = 0; l < listObjects.size(); l++) {
                        Map<String, Object> objectResponce = listObjects.get(l);
                        // On an accepted push entry without error, the container is marked "true"
                        // and the journal is marked synced; this is what comment pushes wait for.
                        if(objectResponce.get("status") != null && objectResponce.get("type") != null
                                && (((String)objectResponce.get("type")).equals("UserVotes")
                                || ((String)objectResponce.get("type")).equals("Comment")
                                || ((String)objectResponce.get("type")).equals("Journal"))
                                && objectResponce.get("cmd") != null
                                && ((String)objectResponce.get("cmd")).equals("push")
                                && objectResponce.get("error") == null) {
                            commentDb.updateTrackerContainer(ext, trackersContainer.getDeviceId(),
                                    trackersContainer.getJournalId(), "true");
                            journal.setSync(true);
                            commentDb.insertOrUpdateJournal(journal);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
        }
    }

    public TextResource getTextResourceById(String id) {
        TextResource resource = CommentDB.getInstance().getTextResource(id);
        return resource;
    }

    /**
     * Sorts pulled entries by type and applies them: estimations first, then journals, then
     * comments, because comments are matched to local journals by external id. With nothing
     * pulled, the stamp read before the run is written back.
     */
    private void updateDevice(List<Map<String, Object>> of, long stamp, List<String> commentItems) {
        if(of == null || of.isEmpty()) {
            AppPreferences.instance.setLastTimeStampFromServer(stamp);
            return;
        }

        try {
            List<Map<String, Object>> trackers = new ArrayList<>();
            List<Map<String, Object>> trackers9 = new ArrayList<>();
            List<Map<String, Object>> comments = new ArrayList<>();
            Set<String> estimationCont = new HashSet<>();

            for (Map<String, Object> item : of) {
                String type = (String) item.get("type");
                // Only votes on a hotel that is the current hotel are applied. Duplicate entry ids
                // are ignored, and the nested userVotes map is what gets stored.
                if(type.equalsIgnoreCase("UserVotes")) {
                    String prnType = (String) item.get("prnType");
                    if (prnType == null || !prnType.equals("hotel")) {
                        continue;
                    }
                    String prnId = (String) item.get("prnId");
                    String id = (String) item.get("id");
                    if (prnId != null && prnId.equals(AppPreferences.instance.getHotelId()) && id != null && !estimationCont.contains(id)) {
                        Map<String, Object> vote = (Map<String, Object>) item.get("userVotes");
                        trackers.add(vote);
                        estimationCont.add(id);
                    }
                } else if(type.equalsIgnoreCase("Journal")) {
                    trackers9.add(item);
                } else if(type.equalsIgnoreCase("Comment")) {
                    comments.add(item);
                }
            }

            // 1
            updateDeviceWithPulledHotelEstimation(trackers, stamp);
            // 2
            updateDeviceWithPulledJournals(trackers9, stamp);
            // 3
            updateDeviceWithPulledComments(comments, stamp, commentItems);

        } catch (Exception e) {
            AppPreferences.instance.setLastTimeStampFromServer(stamp);
            Logger2.error(TAG, "Exception!!!", e);
        }

    }

    /**
     * Applies pulled comments under the semaphore. Live comments are matched to a local journal by
     * external id and stored with their media downloaded. Entries with status 3 are removed from
     * the first header in commentItems that holds their external id.
     */
    private void updateDeviceWithPulledComments(List<Map<String, Object>> comments, long stamp, List<String> commentItems) {
        try {
            semaphore.acquire();
            Map<String, Journal> journals = new HashMap<>();
            CommentDB db = CommentDB.getInstance();
            for (Map<String, Object> item : comments) {
                try {
                    String quuid = (String) item.get("id");
                    int statusHash = (int) item.get("status");
                    boolean isManuallyDeletedFromAnotherDevice = false;
                    if(statusHash == 3) {
                        isManuallyDeletedFromAnotherDevice = true;
                    }
                    if (!isManuallyDeletedFromAnotherDevice) {
                        Map<String, Object> response = (Map<String, Object>) item.get("comment");
                        if (response == null) {
                            continue;
                        }

                        String journalExtId = (String) response.get("journalId");

                        Journal localJournal = null;
                        // Journals found by external id are cached in a map, so the full journal
                        // scan runs once per distinct id in this batch.
                        if (journals.containsKey(journalExtId)) {
                            localJournal = journals.get(journalExtId);
                        } else {
                            List<String> allJournalIds = db.getAllJournalIds();
                            for (String userJournalId : allJournalIds) {
                                Journal journal = db.getJournal(userJournalId);
                                String extId = journal.getExtId();
                                if (extId != null && extId.equals(journalExtId)) {
                                    localJournal = journal;
                                    journals.put(journalExtId, journal);
                                    break;
                                }
                            }
                        }
                        if (localJournal == null) {
                            continue;
                        }

                        if(localJournal.isDeletedByUser()) {
                            continue;
                        }

                        String deviceId = localJournal.getDeviceId();
                        String destinationId = localJournal.getDestinationId();
                        // The header key is built from the journal's destination and stored day,
                        // the same "destination_day" form that saveComment writes.
                        String commentId = destinationId + "_" + localJournal.getDate();
                        Map<String, Object> comment = new HashMap<>();
                        comment.put("deviceId", deviceId);
                        comment.put("extId", quuid);
                        comment.put("journalId", localJournal.getId());
                        comment.put("sync", true);
                        comment.put("isDeletedByUser", false);

                        Map<String, Object> loc = (Map<String, Object>) response.get("location");
                        comment.put("lng", (Double) loc.get("lng"));
                        comment.put("lat", (Double) loc.get("lat"));
                        Object dt = response.get("date");
                        // JSON numbers may arrive as Integer or Long; anything else leaves the
                        // time null.
                        Long dateLong = dt != null && dt instanceof Integer ? Long.valueOf((int) dt) : dt != null && dt instanceof Long ? (Long) dt : null;
                        comment.put("time", dateLong);
                        String type = (String) response.get("type");
                        switch (type) {
                            case "photo":
                                comment.put("type", Comment.CommentMimeType.PHOTO);
                                break;
                            case "audio":
                                comment.put("type", Comment.CommentMimeType.AUDIO);
                                break;
                            case "video":
                                comment.put("type", Comment.CommentMimeType.VIDEO);
                                break;
                            case "poi":
                                comment.put("type", "POI");
                                comment.put("objectId", (String) response.get("poiId"));
                                break;
                            default:
                                break;
                        }

                        // An item whose external id is already in an existing header is skipped,
                        // so pulling the same change twice does not duplicate it. A new header is
                        // written with "true" and an existing one with null.
                        if (db.isCommentHeaderExist(commentId)) {
                            if(db.isCommentItemWithThisExtIdExist(quuid)) {
                                continue;
                            }
                            db.insertOrUpdateCommentHeaderAndItem(commentId, null,
                                    CommentHelper.readComment(comment, HotelInfoPreferences.getUserId()));
                        } else {
                            db.insertOrUpdateCommentHeaderAndItem(commentId, "true",
                                    CommentHelper.readComment(comment, HotelInfoPreferences.getUserId()));
                        }

                        boolean ok = true;
                        if (type.equals("photo")) {
                            ok = setPhotos(response, dateLong, deviceId, destinationId, comment,
                                    HotelInfoPreferences.getUserId());
                        } else if (type.equals("audio") || type.equals("video")) {
                            // same thing for audio and video
                            ok = setAudioOrVideo(response, dateLong, type, deviceId, destinationId, comment,
                                    HotelInfoPreferences.getUserId());
                        } else if (type.equals("poi")) {
                            addDateToCache(UserDb.getDateInUTC(dateLong), deviceId, destinationId);
                            removeDateFromDeletedCache(UserDb.getDateInUTC(dateLong), deviceId, destinationId);
                        }

                        // If a media download fails, the stored stamp is set back so the next pull
                        // delivers this comment again.
                        if (!ok) {
                            AppPreferences.getInstance().setLastTimeStampFromServer(stamp);
                            continue;
                        }
                    } else {
                        // the comment was deleted on another device: remove it from the first header that has it
                        boolean isFound = false;
                        for (String headerId : commentItems) {
                            if (isFound) {
                                break;
                            }

                            List<Comment> commentList = db.getAllCommentsForHeader(headerId);
                            // Empty headers met during the search are removed on the way.
                            if (commentList.isEmpty()) {
                                db.deleteCommentHeaderAndAllItsItems(headerId);
                                continue;
                            }

                            HashMap<String, Comment.CommentMimeType> commentsIds = new HashMap<>();
                            for (Comment item2 : commentList) {
                                String id = item2.getId();
                                String extId = item2.getExtId();
                                if (extId != null && extId.equals(quuid)) {
                                    commentsIds.put(id, item2.getMimeType());
                                    // The matched id is added to AppData's temporary removal list
                                    // when it shows as a user POI or a temporarily added POI, so
                                    // the map can drop it.
                                    for (PoiItem poiItem : getAllUserAGPoiForCurrentDestination()) {
                                        if (!poiItem.getId().equals(id)) {
                                            continue;
                                        }
                                        if (!AppData.getInstance().getUserPOIsMinusTemporal().contains(poiItem.getId())) {
                                            AppData.getInstance().getUserPOIsMinusTemporal().add(poiItem.getId());
                                        }
                                        break;
                                    }
                                    for (PoiItem poiItem : AppData.getInstance().getUserPOIsPlusTemporal()) {
                                        if (!poiItem.getId().equals(id)) {
                                            continue;
                                        }
                                        if (!AppData.getInstance().getUserPOIsMinusTemporal().contains(poiItem.getId())) {
                                            AppData.getInstance().getUserPOIsMinusTemporal().add(poiItem.getId());
                                        }
                                        break;
                                    }
                                    // The comment id is parsed as a timestamp to find its day. If
                                    // that day is today and a map filter is active, the id is
                                    // removed from the user-comments filter, or the filter is
                                    // removed when the day has no comments left.
                                    long userJournalDate = getDateInUTC(Long.parseLong(id));
                                    if (AppData.getInstance().getMapFilter() != null && isDayToday(userJournalDate)) {
                                        FilterItem filterItem = new FilterItem();
                                        filterItem.setUserComments();
                                        List<String> commentIdsByDate = getInstance(AGApplication.getAppContext())
                                                .getCommentIdsByDate(userJournalDate);
                                        if (AppData.getInstance().getMapFilter().contains(filterItem)) {
                                            if (commentIdsByDate != null && !commentIdsByDate.isEmpty()) {
                                                ((FilterItem) AppData.getInstance().getMapFilter().get(0)).getKeywords().remove(id);
                                            } else {
                                                AppData.getInstance().getMapFilter().remove(filterItem);
                                            }
                                        }
                                    }
                                    isFound = true;
                                    break;
                                }
                            }

                            for (String commentKey : commentsIds.keySet()) {
                                try {
                                    if (commentsIds.get(commentKey) == null) {
                                        continue;
                                    }
                                    File file;
                                    if (commentsIds.get(commentKey) == Comment.CommentMimeType.PHOTO) {
                                        file = new File(COMMENTS_FOLDER, commentKey + "-tablet.jpg");
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                        file = new File(COMMENTS_FOLDER, commentKey + "-mobile.jpg");
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                        file = new File(COMMENTS_FOLDER, commentKey + "-thumb.jpg");
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    } else {
                                        file = new File(COMMENTS_FOLDER, commentKey + ".mp4");
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            db.deleteCommentItems(commentsIds.keySet());
                            // The header is removed once it holds no items.
                            if (db.getItemsNbrForHeader(headerId) == 0L) {
                                db.deleteCommentHeaderAndAllItsItems(headerId);
                            }
                        }
                    }
                } catch (Exception e) {
                    AppPreferences.getInstance().setLastTimeStampFromServer(stamp);
                    Logger2.error(TAG, "Exception!!!", e);
                }
            }
        } catch (Exception e) {
            AppPreferences.getInstance().setLastTimeStampFromServer(stamp);
            Logger2.error(TAG, "Exception!!!", e);
        } finally {
            semaphore.release();
        }
    }

    /**
     * Downloads the "full" audio or the "original" video file of a pulled comment and saves it as
     * "<date>.mp4" in the comments folder. It then updates the caches and adds a comment tracker.
     * Returns false on any failure or when the comment cannot be built.
     */
    private boolean setAudioOrVideo(Map<String, Object> response, Long date, String type, String deviceId, String destinationId,
                                    Map<String, Object> comment, String userId) {
        InputStream inputStream = null;
        try {
            Map<String, Object> mediaObj = null;
            if(type.equals("audio")) {
                mediaObj = (Map<String, Object>) response.get("audio");
            } else if(type.equals("video")) {
                mediaObj = (Map<String, Object>) response.get("video");
            }
            Map<String, Object> files = (Map<String, Object>) mediaObj.get("files");
            Map<String, Object> one = null;
            if(type.equals("audio")) {
                one = (Map<String, Object>) files.get("full");
            } else if(type.equals("video")) {
                one = (Map<String, Object>) files.get("original");
            }
            String url = (String) one.get("url");

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet get = new HttpGet("https://service.example/rest/media/pri/" + url);

            inputStream = httpClient.execute(get).getEntity().getContent();

            if (inputStream == null) {
                return false;
            }

            String pathDir = AppState.getStoragePath() + File.separator + "comments";
            BitmapDecoder.createDirs(pathDir);

            String fullPath = pathDir + File.separator + date + ".mp4";
            IOUtils.copyLarge(inputStream, new FileOutputStream(fullPath));
            new FileInputStream(fullPath);

            Comment commentObj = CommentHelper.readComment(comment, userId);
            if(commentObj != null) {
                addDateToCache(UserDb.getDateInUTC(date), deviceId, destinationId);
                removeDateFromDeletedCache(UserDb.getDateInUTC(date), deviceId, destinationId);

                saveTracker(date, commentObj.getLocation().getLat(), commentObj.getLocation().getLng(),
                        Tracker.TYPE.comment, deviceId, destinationId, commentObj.getId(), false);
            } else {
                return false;
            }

        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
            return false;
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Downloads the pulled photo's tablet variant and makes the same three sizes as saveComment,
     * at quality 100 and without EXIF rotation, named after the comment date. A failed copy sets
     * ok to false but the other copies are still attempted. Returns false when the image cannot be
     * decoded or the download throws.
     */
    private boolean setPhotos(Map<String, Object> response, Long date, String deviceId, String destinationId,
                Map<String, Object> comment, String userId) {
        InputStream inputStream = null;
        FileInputStream fileInputStream = null;
        FileInputStream fileInputStream2 = null;
        FileInputStream fileInputStream3 = null;
        boolean ok = true;
        try {
            Map<String, Object> photo = (Map<String, Object>) response.get("photo");
            Map<String, Object> files = (Map<String, Object>) photo.get("files");
            Map<String, Object> tablet = (Map<String, Object>) files.get("tablet");
            String url = (String) tablet.get("url");

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet get = new HttpGet("https://service.example/rest/media/pri/" + url);

            inputStream = httpClient.execute(get).getEntity().getContent();

            Bitmap bitmaph = BitmapFactory.decodeStream(inputStream);
            if (bitmaph == null) {
                return false;
            }

            String pathDir = AppState.getStoragePath() + File.separator + "comments";
            BitmapDecoder.createDirs(pathDir);

            // Uses the same sizing as saveComment: the long side is fixed at 1000, 500 and 200,
            // and the other side is scaled by the aspect.
            float aspect = bitmaph.getWidth() != 0 ? (float) bitmaph.getHeight() / bitmaph.getWidth() : 1f;
            int[] sizes = new int[6];
            if (bitmaph.getHeight() > bitmaph.getWidth()) {
                sizes[0] = 1000;
                sizes[1] = (int) (sizes[0] / aspect);
                sizes[2] = 500;
                sizes[3] = (int) (sizes[2] / aspect);
                sizes[4] = 200;
                sizes[5] = (int) (sizes[4] / aspect);
            } else {
                sizes[0] = (int) (1000 * aspect);
                sizes[1] = 1000;
                sizes[2] = (int) (500 * aspect);
                sizes[3] = 500;
                sizes[4] = (int) (200 * aspect);
                sizes[5] = 200;
            }

            Bitmap tablet2 = null;
            Bitmap tablet3 = null;
            Bitmap tablet4 = null;
            OutputStream outputStreamTablet=null;
            OutputStream outputStreamMobile=null;
            OutputStream outputStreamThumb=null;
            File file = null;
            File file2 = null;
            File file3 = null;
            try {
                tablet2 = Bitmap.createScaledBitmap(bitmaph, sizes[1], sizes[0], true);

                String name = date + "-" + "tablet" + ".jpg";
                file = new File(pathDir, name);

                outputStreamTablet = new FileOutputStream(file);

                tablet2.compress(Bitmap.CompressFormat.JPEG, 100, outputStreamTablet);
                outputStreamTablet.flush();
                outputStreamTablet.close();
                fileInputStream = new FileInputStream(file);
            } catch (Exception e) {
                if (tablet2 != null) tablet2.recycle();
                if (outputStreamTablet != null) outputStreamTablet.close();
                tablet2 = null;
                ok = false;
            }

            try {
                tablet3 = Bitmap.createScaledBitmap(bitmaph, sizes[3], sizes[2], true);

                String name2 = date + "-" + "mobile" + ".jpg";
                file2 = new File(pathDir, name2);

                outputStreamMobile = new FileOutputStream(file2);

                tablet3.compress(Bitmap.CompressFormat.JPEG, 100, outputStreamMobile);
                outputStreamMobile.flush();
                outputStreamMobile.close();
                fileInputStream2 = new FileInputStream(file2);
            } catch (Exception e) {
                if (tablet3 != null) tablet3.recycle();
                if (outputStreamMobile != null) outputStreamMobile.close();
                tablet3 = null;
                ok = false;
            }

            try {
                tablet4 = Bitmap.createScaledBitmap(bitmaph, sizes[5], sizes[4], true);

                String name3 = date + "-" + "thumb" + ".jpg";
                file3 = new File(pathDir, name3);

                outputStreamThumb = new FileOutputStream(file3);

                tablet4.compress(Bitmap.CompressFormat.JPEG, 100, outputStreamThumb);
                outputStreamThumb.flush();
                outputStreamThumb.close();
                fileInputStream3 = new FileInputStream(file3);
            } catch (Exception e) {
                if (tablet4 != null) tablet4.recycle();
                if (outputStreamThumb != null) outputStreamThumb.close();
                tablet4 = null;
                ok = false;
            }

            inputStream.close();
            bitmaph.recycle();
            if (tablet2 != null) tablet2.recycle();
            if (tablet3 != null) tablet3.recycle();
            if (tablet4 != null) tablet4.recycle();

            // Caches and the tracker are updated even when some copies failed, but the method then
            // returns false so the pull is repeated.
            Comment commentObj = CommentHelper.readComment(comment, userId);
            if (commentObj != null) {
                addDateToCache(UserDb.getDateInUTC(date), deviceId, destinationId);
                removeDateFromDeletedCache(UserDb.getDateInUTC(date), deviceId, destinationId);

                saveTracker(date, commentObj.getLocation().getLat(), commentObj.getLocation().getLng(),
                        Tracker.TYPE.comment, deviceId, destinationId, commentObj.getId(), false);
            } else {
                ok = false;
            }

        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
            return false;
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    Logger2.error(TAG, "saveComment: Exception catched", e);
                }
            }
            if(fileInputStream2 != null) {
                try {
                    fileInputStream2.close();
                } catch (IOException e) {
                    Logger2.error(TAG, "saveComment: Exception catched", e);
                }
            }
            if(fileInputStream3 != null) {
                try {
                    fileInputStream3.close();
                } catch (IOException e) {
                    Logger2.error(TAG, "saveComment: Exception catched", e);
                }
            }
        }

        return ok;
    }

    /**
     * Applies pulled journals. Status 3 removes the matching local journal with this device's
     * comments, files, tracker container and cached day. Any other status writes the server
     * journal and its tracker points as synced.
     */
    private void updateDeviceWithPulledJournals(List<Map<String, Object>> journals9, long stamp) {
        try {
            CommentDB commentDb = CommentDB.getInstance();
            for(Map<String, Object> value : journals9) {
                String id = (String) value.get("id");
                int status = (Integer) value.get("status");
                if(status == 3) {
                    try {
                        List<String> allJournalIds = commentDb.getAllJournalIds();
                        for (String userJournal : allJournalIds) {
                            Journal journal9 = commentDb.getJournal(userJournal);
                            if(journal9 == null || journal9.getExtId() == null || !journal9.getExtId().equals(id)) {
                                continue;
                            }

                            String[] arg = userJournal.split("_");
                            // Local journal ids must split into exactly four parts, "journal",
                            // destination, day and device; others are ignored.
                            if(arg.length != 4) {
                                continue;
                            }

                            String destinationId = arg[1];
                            String date = arg[2];
                            String deviceId = arg[3];

                            // 1. get em
                            HashSet<String> fileNames = new HashSet<>();
                            HashMap<String, Comment.CommentMimeType> commentsIds = new HashMap<>();
                            List<Comment> commentList = commentDb.getAllCommentsForHeader(destinationId + "_" + date);
                            for (Comment item : commentList) {
                                if (item.getDeviceId().equals(deviceId)) {
                                    commentsIds.put(item.getId(), item.getMimeType());
                                    String fileName = item.getFileName();
                                    if (fileName != null) {
                                        fileNames.add(fileName);
                                    }
                                }
                            }
                            // 2. delete em
                            commentDb.deleteCommentItems(commentsIds.keySet());
                            // 3. check
                            List<String> list = commentDb.getAllCommentIdsForHeader(destinationId + "_" + date);
                            if (list.isEmpty()) {
                                commentDb.deleteCommentHeaderAndAllItsItems(destinationId + "_" + date);
                            }
                            // 4. rm files
                            for (String commentId : commentsIds.keySet()) {
                                try {
                                    if (commentsIds.get(commentId) != null) {
                                        File file;
                                        if (commentsIds.get(commentId) == Comment.CommentMimeType.PHOTO) {
                                            String fileName = commentId + "-tablet.jpg";
                                            file = new File(COMMENTS_FOLDER, fileName);
                                            if (file.exists()) {
                                                file.delete();
                                            }

                                            fileName = commentId + "-mobile.jpg";
                                            file = new File(COMMENTS_FOLDER, fileName);
                                            if (file.exists()) {
                                                file.delete();
                                            }

                                            fileName = commentId + "-thumb.jpg";
                                            file = new File(COMMENTS_FOLDER, fileName);
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                        } else {
                                            String fileName = commentId + ".mp4";
                                            file = new File(COMMENTS_FOLDER, fileName);
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger2.error(TAG, "Exception!!!", e);
                                }
                            }
                            for (String fileName : fileNames) {
                                try {
                                    File file = new File(fileName);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                } catch (Exception e) {
                                    Logger2.error(TAG, "Exception!!!", e);
                                }
                            }

                            // If the day is today and a map filter is active, the filter keyed
                            // "userThisDayComments" is dropped, because its comments are gone.
                            if(AppData.getInstance().getMapFilter() != null && isDayToday(Long.parseLong(date))) {
                                FilterItem item = new FilterItem();
                                item.key = "userThisDayComments";
                                if (AppData.getInstance().getMapFilter().contains(item)) {
                                    AppData.getInstance().getMapFilter().remove(item);
                                }
                            }

                            String userTrackerId = "tracker_" + destinationId + "_" + String.valueOf((date)) + "_" + deviceId;
                            commentDb.deleteTrackerContainer(userTrackerId);
                            commentDb.deleteJournal(userJournal);

                            long formattedDate =  Long.parseLong(arg[2]);  deviceId = arg[3]; destinationId = arg[1];
                            removeDateFromCache(formattedDate, deviceId, destinationId);
                            addDateToDeletedCache(formattedDate, deviceId, destinationId);

                            // Stops after the first local journal with this external id.
                            break;
                        }
                    } catch (Exception e) {
                        AppPreferences.instance.setLastTimeStampFromServer(stamp);
                        Logger2.error(TAG, "Exception!!!", e);
                    }
                    continue;
                }
                try {
                    Map<String, Object> replica = (Map<String, Object>) value.get("journal");
                    if (replica == null) {
                        continue;
                    }
                    String destinationId = (String) replica.get("destinationId");
                    String deviceId = (String) replica.get("deviceCode");
                    Object dt = replica.get("date");
                    Long dateLong = dt != null && dt instanceof Integer ? Long.valueOf((int) dt) : dt != null && dt instanceof Long ? (Long) dt : null;
                    // The server date is normalised before it is used in ids, so the pulled
                    // journal lines up with the local day keys.
                    dateLong = UserDb.getDateInUTC(dateLong);
                    Journal journal = new Journal();
                    journal.setId("journal_" + destinationId + "_" + dateLong + "_" + deviceId);
                    journal.setDeletedByUser(false);
                    journal.setExtId(id);
                    String userId = (String) replica.get("userId");
                    journal.setUserId(userId);
                    journal.setDestinationId(destinationId);
                    String hotelId = (String) replica.get("hotelId");
                    journal.setObjectId(hotelId);
                    journal.setDeviceId(deviceId);
                    journal.setDate(dateLong);
                    journal.setSync(true);
                    commentDb.insertOrUpdateJournal(journal);
                    List<Map<String, Object>> tracksByCommon= (List<Map<String, Object>>) replica.get("trackersList");
                    Map<String, Tracker> tracks = new HashMap<>();
                    for (Map<String, Object> trackerItem : tracksByCommon) {
                        Object trackerTime = trackerItem.get("time");
                        // Each point's time may be Integer or Long. Points are keyed by time, so
                        // two points at the same millisecond collapse into one.
                        Long timeLong = trackerTime instanceof Integer ? Long.valueOf(((Integer) trackerTime).intValue()) : trackerTime instanceof Long ? (Long) trackerTime : null;
                        Tracker tracker = new Tracker();
                        tracker.setTime(timeLong);
                        tracker.setLat((Double) trackerItem.get("lat"));
                        tracker.setLng((Double) trackerItem.get("lng"));
                        if(trackerItem.get("type") == null) {
                            tracker.setType(null);
                        } else {
                            // An unknown type name makes valueOf throw; the catch below sets the
                            // stamp back for this journal.
                            tracker.setType(Tracker.TYPE.valueOf((String) trackerItem.get("type")));
                        }
                        tracks.put(String.valueOf(tracker.getTime()), tracker);
                    }
                    commentDb.insertOrUpdateTrackerContainerWithTracks("tracker_" + destinationId + "_" + dateLong + "_" + deviceId, deviceId,
                            "journal_" + destinationId + "_" + dateLong + "_" + deviceId, "true", tracks);
                    addDateToCache(dateLong, deviceId, destinationId);
                    removeDateFromDeletedCache(dateLong, deviceId, destinationId);
                } catch (Exception e) {
                    AppPreferences.instance.setLastTimeStampFromServer(stamp);
                    Logger2.error(TAG, "Exception!!!", e);
                }
            }
        } catch (Exception e) {
            AppPreferences.instance.setLastTimeStampFromServer(stamp);
            Logger2.error(TAG, "Exception!!!", e);
        }
    }

    /**
     * Wraps a single object in a request for the user group, tagged with the stored stamp and the
     * current language, or English if the language name does not map. The object slot is filled
     * from the first non-null of journal, comment and votes, and votes carry no id.
     */
    private static DataBox getDataBox(com.cyrotia.model.Journal userJournal,
                                      ObjRq.CMD cmd, com.cyrotia.model.Comment comment, UserVotes userVotes) {
        DataBox dataBox = new DataBox();
        dataBox.setStamp(AppPreferences.instance.getLastTimeStampFromServer());

        ObjRq objRequest = new ObjRq();
        objRequest.setCmd(cmd);
        objRequest.setStamp(dataBox.getStamp());
        try {
            objRequest.setLang(Language.valueOf(AppPreferences.instance.getCurrentLanguage()));
        } catch (Exception e) {
            Logger2.error(TAG, "Could not set language " + AppPreferences.instance.getCurrentLanguage() + "Reset to English", e);
            objRequest.setLang(Language.en);
        }
        ObjGr objGr = new ObjGr();
        objGr.setGroup(ObjGr.GROUP.USR);
        List<ObjGr> objGrList = new ArrayList<>();
        objGrList.add(objGr);
        objRequest.setGroups(objGrList);
        dataBox.setObjRequest(objRequest);

        ObjBox objBox = new ObjBox();
        objBox.setCmd(cmd);
        objBox.setGroup(ObjGr.GROUP.USR);
        if(userJournal != null) {
            objBox.setId(userJournal.getId());
            objBox.setJournal(userJournal);
            objBox.setType("Journal");
        } else if (comment != null) {
            objBox.setId(comment.getId());
            objBox.setComment(comment);
            objBox.setType("Comment");
        } else if (userVotes != null) {
            objBox.setUserVotes(userVotes);
            objBox.setType("UserVotes");
        }
        List<ObjBox> objBoxs = new ArrayList<>();
        objBoxs.add(objBox);
        dataBox.setObjects(objBoxs);

        return dataBox;
    }

    /**
     * Sends a delete only for a journal flagged as deleted by the user. The local record is
     * removed once the response contains an entry of a known type, with status and cmd "push", and
     * no error.
     */
    private void deleteJournalOnSQLServerIfNeeded(String ext) {
        CommentDB commentDb = CommentDB.getInstance();
        Journal journal = commentDb.getJournal(ext);
        if(journal == null) {
            return;
        }

        if(!journal.isDeletedByUser()) {
            return;
        }

        try {
            String[] arg = ext.split("_");
            com.cyrotia.model.Journal userJournal = new com.cyrotia.model.Journal();
            userJournal.setId(journal.getExtId());
            userJournal.setDestinationId(arg[1]);
            userJournal.setDate(Long.parseLong(arg[2]));
            userJournal.setDeviceCode(arg[3]);
            userJournal.setHotelId(AppPreferences.instance.getHotelId());
            userJournal.setTitle("title");
            userJournal.setSubtitle("subtitle");
            userJournal.setAccess(com.cyrotia.model.Journal.JACCESS.lnk);
            userJournal.setUserId(journal.getUserId());

            DataBox dataBox = getDataBox(userJournal, ObjRq.CMD.del, null, null);

            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
            ResponseData responseData = HttpRequestHelper.sendPostRequest("https://service.example/rest/ds/putdata", dataBox);
            if (responseData == null) {
                return;
            }

            Map<String, Object> body = responseData.getBody();
            if (body != null) {
                Object objectsObj = body.get("dataBox");
                if (objectsObj != null) {
                    Map<String, Object> dataBoxMap = (Map<String, Object>) objectsObj;
                    List<Map<String, Object>> listObjects = (List<Map<String, Object>>) dataBoxMap.get("objects");
                    if (listObjects == null) {
                        return;
                    }

                    for (int i = 0; i < listObjects.size(); i++) {
                        Map<String, Object> objectItem = listObjects.get(i);
                        if (objectItem.get("status") != null && objectItem.get("type") != null
                                && (((String) objectItem.get("type")).equals("UserVotes")
                                || ((String) objectItem.get("type")).equals("Comment")
                                || ((String) objectItem.get("type")).equals("Journal"))
                                && objectItem.get("cmd") != null
                                && ((String) objectItem.get("cmd")).equals("push")
                                && objectItem.get("error") == null) {
                            commentDb.deleteJournal(ext);
                        }
                    }

                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
        }
    }

    /**
     * Asks for user-group changes since the stored stamp and appends entries of the three handled
     * types that carry a status. The new stamp is stored only when at least one entry was kept.
     */
    private void pullObjectsFromSQLServer(List<Map<String, Object>> destination) {
        List<Map<String, Object>> list = destination;
        try {
            ObjRq objRequest = new ObjRq();
            objRequest.setCmd(ObjRq.CMD.pull);
            objRequest.setStamp(AppPreferences.instance.getLastTimeStampFromServer());
            try {
                objRequest.setLang(Language.valueOf(AppPreferences.instance.getCurrentLanguage()));
            } catch (Exception e) {
                Logger2.error(TAG, "Could not set language " + AppPreferences.instance.getCurrentLanguage() + "Reset to English", e);
                objRequest.setLang(Language.en);
            }
            ObjGr objGr = new ObjGr();
            objGr.setGroup(ObjGr.GROUP.USR);
            List<ObjGr> objGrList = new ArrayList<>();
            objGrList.add(objGr);
            objRequest.setGroups(objGrList);

            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
            ResponseData responseData = HttpRequestHelper.sendPostRequest("https://service.example/rest/ds/upd", objRequest);
            if (responseData == null) {
                return;
            }

            Map<String, Object> body = responseData.getBody();
            if (body != null) {
                Object dataBoxObj = body.get("dataBox");
                if (dataBoxObj != null) {
                    Map<String, Object> dataBoxMap = (Map<String, Object>) dataBoxObj;
                    List<Map<String, Object>> listObjects = (List<Map<String, Object>>) dataBoxMap.get("objects");
                    if (listObjects == null) {
                        return;
                    }
                    for (int i = 0; i < listObjects.size(); i++) {
                        Map<String, Object> objectItem = listObjects.get(i);
                        String objectItemType = (String) objectItem.get("type");
                        if(objectItem.get("status") != null && objectItemType != null
                                && (objectItemType.equals("UserVotes")
                                || objectItemType.equals("Comment")
                                || objectItemType.equals("Journal"))) {
                            list.add(objectItem);
                        }
                    }
                    if (!list.isEmpty()) {
                        Object objectStamp = dataBoxMap.get("stamp");
                        Long stamp = objectStamp != null && objectStamp instanceof Integer ? Long.valueOf((int) objectStamp) : objectStamp != null && objectStamp instanceof Long ? (Long) objectStamp : null;
                        if(stamp != null) {
                            AppPreferences.instance.setLastTimeStampFromServer(stamp);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
        }
    }

    public void saveInvoice(SpecialOffer specialOffer, byte[] byteArray) {
    }

    /**
     * A shortcut for sending a journal with the push command.
     */
    public static DataBox getDataBox(com.cyrotia.model.Journal userJournal) {
        return getDataBox(userJournal, ObjRq.CMD.push, null, null);
    }

    /**
     * Wraps the bytes in a single transfer file under the tablet target. Its url is "userId-uuid",
     * its status is CREATED and its owner type is CMP.
     */
    public static ImageFile makeImageFile(String uuid, byte[] bytes, int size2) {
        ImageFile file = new ImageFile();

        TransferFile image = new TransferFile();
        image.setOwnerType(TransferFile.OWNER_TYPE.CMP);
        image.setStatus(FileStatus.CREATED);
        image.setUrl(HotelInfoPreferences.getUserId() + "-" + uuid);
        image.setSize(size2);
        image.setData(bytes);
        image.setMeta(new HashMap<>());

        Map<FileTarget, TransferFile> images = new HashMap<>();
        images.put(FileTarget.tablet, image);
        file.setFiles(images);

        return file;
    }

    /**
     * Has the same fields as makeImageFile, with the file stored under the full target.
     */
    public static AudioFile makeAudioFile(String uuid, byte[] bytes, int size2) {
        AudioFile file = new AudioFile();

        TransferFile image = new TransferFile();
        image.setOwnerType(TransferFile.OWNER_TYPE.CMP);
        image.setStatus(FileStatus.CREATED);
        image.setUrl(HotelInfoPreferences.getUserId() + "-" + uuid);
        image.setSize(size2);
        image.setData(bytes);
        image.setMeta(new HashMap<>());

        Map<FileTarget, TransferFile> images = new HashMap<>();
        images.put(FileTarget.full, image);
        file.setFiles(images);

        return file;
    }

    /**
     * Has the same fields as makeImageFile, with the file stored under the original target.
     */
    public static VideoFile makeVideoFile(String uuid, byte[] bytes, int size2) {
        VideoFile file = new VideoFile();

        TransferFile image = new TransferFile();
        image.setOwnerType(TransferFile.OWNER_TYPE.CMP);
        image.setStatus(FileStatus.CREATED);
        image.setUrl(HotelInfoPreferences.getUserId() + "-" + uuid);
        image.setSize(size2);
        image.setData(bytes);
        image.setMeta(new HashMap<>());

        Map<FileTarget, TransferFile> images = new HashMap<>();
        images.put(FileTarget.original, image);
        file.setFiles(images);

        return file;
    }

    /**
     * Stores pulled votes for the current stay only, marked "Sync" so the push skips them. The
     * date comes from "dt" as Integer or Long, or is the current time. Rating votes are stored as
     * strings, text votes as their text or "" when blank, and other types are dropped.
     */
    private void updateDeviceWithPulledHotelEstimation(List<Map<String, Object>> trackers, long stamp) {
        try {
            for (Map<String, Object> item : trackers) {
                Integer userStayId = (Integer) item.get("userStayId");
                String objectId = (String) item.get("objectId");
                String userId = (String) item.get("userId");
                if (userStayId != null && userStayId.toString().equals(AppPreferences.instance.getStayId())) {
                    Map<String, Object> votes = (Map<String, Object>) item.get("votes");
                    if (votes != null && !votes.isEmpty()) {
                        try {
                            ObjectEstimation estimation = new ObjectEstimation();
                            estimation.setObjectId(objectId);
                            estimation.setStayId(userStayId.toString());
                            estimation.setStatus("Sync");
                            estimation.setUserId(userId);

                            Long c = new Date().getTime();
                            Object o = item.get("dt");
                            if (o != null && o instanceof Integer) c = (long) ((int) o);
                            else if (o != null && o instanceof Long) c= (Long) o;
                            estimation.setDate(c);

                            Set<Map.Entry<String, Object>> entrySet = votes.entrySet();
                            for (Map.Entry<String, Object> forward : entrySet) {
                                String qid = forward.getKey();
                                Map<String, Object> next = (Map<String, Object>) forward.getValue();
                                String type = (String) next.get("type");
                                if ("q".equals(type)) {
                                    estimation.getEstimations().put(qid, (Integer) next.get("rate") + "");
                                } else if ("t".equals(type)) {
                                    String text = (String) next.get("text");
                                    if (text == null || text.trim().isEmpty()) {
                                        estimation.getEstimations().put(qid, "");
                                    } else {
                                        estimation.getEstimations().put(qid, text);
                                    }
                                }
                            }

                            saveObjectEstimationAsIs(estimation);
                        } catch (Exception e) {
                            AppPreferences.instance.setLastTimeStampFromServer(stamp);
                            Logger2.error(TAG, "Exception!!!", e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppPreferences.instance.setLastTimeStampFromServer(stamp);
            Logger2.error(TAG, "Exception!!!", e);
        }
    }

    public void insertOrUpdateTextResource(String key, String val, String locale, String created, String modify) throws Exception {
        CommentDB commentDb = CommentDB.getInstance();
        commentDb.insertOrUpdateTextResource(key, val, locale, created, modify);
    }

    /**
     * Writes the current user id onto every stored journal. It then sets the flag so that later
     * sync runs skip this pass.
     */
    private void setUserIdsForNonAnonymous(CommentDB db) throws Exception {
        if (UserDb.instance == null) {
            return;
        }

        if (UserDb.instance.nonAnonymousUserIdsWasSet) {
            return;
        }

        List<String> ids = db.getAllJournalIds();
        for (String id : ids) {
            Journal journal = db.getJournal(id);
            journal.setUserId(HotelInfoPreferences.getUserId());
            db.insertOrUpdateJournal(journal);
        }

        UserDb.instance.nonAnonymousUserIdsWasSet = true;
    }

    /**
     * Date caches use the container "destination_device" and entries "destination_device_day";
     * both inserts do nothing if the record already exists. Null device and destination fall back
     * to the current ones.
     */
    public void addDateToDeletedCache(long date, String deviceId, String destinationId) {
        try {
            CommentDB db = CommentDB.getInstance();
            if (deviceId == null) {
                deviceId = AppState.getDeviceId();
            }
            if (destinationId == null) {
                destinationId = AppPreferences.instance.getDestinationId();
            }

            String containerId = destinationId + "_" + deviceId;
            db.insertDatesDeletedContainerIfNotExist(containerId, destinationId, deviceId, "");
            db.insertDatesDeletedIfNotExist(containerId + "_" + date, containerId, String.valueOf(date));
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
        }
    }

    /**
     * Removes a day from the deleted-days cache, so it is no longer reported as deleted.
     */
    private void removeDateFromDeletedCache(long date, String deviceId, String destinationId) {
        try {
            CommentDB db = CommentDB.getInstance();
            if (deviceId == null) {
                deviceId = AppState.getDeviceId();
            }
            if (destinationId == null) {
                destinationId = AppPreferences.instance.getDestinationId();
            }

            String containerId = destinationId + "_" + deviceId;
            db.deleteDateDeleted(containerId + "_" + date);
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
        }
    }

    /**
     * Removes the entry "destination_device_day" from the date cache; getAllDatesForAllDevices
     * then no longer lists it for that device.
     */
    private void removeDateFromCache(long date, String deviceId, String destinationId) {
        try {
            CommentDB db = CommentDB.getInstance();
            if (deviceId == null) {
                deviceId = AppState.getDeviceId();
            }
            if (destinationId == null) {
                destinationId = AppPreferences.instance.getDestinationId();
            }

            String containerId = destinationId + "_" + deviceId;
            db.deleteDate(containerId + "_" + date);
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
        }
    }

    /**
     * Registers a day for a device; the container name is split by getAllDatesForAllDevices into
     * destination and device.
     */
    private void addDateToCache(long date, String deviceId, String destinationId) {
        try {
            CommentDB db = CommentDB.getInstance();
            if (deviceId == null) {
                deviceId = AppState.getDeviceId();
            }
            if (destinationId == null) {
                destinationId = AppPreferences.instance.getDestinationId();
            }

            String containerId = destinationId + "_" + deviceId;
            db.insertDatesContainerIfNotExist(containerId, destinationId, deviceId, "");
            db.insertDateIfNotExist(containerId + "_" + date, containerId, String.valueOf(date));
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
        }
    }

    /**
     * A mutable boolean holder, used in interactWihSQLServer to decide whether the pull runs.
     */
    public static class BooleanWrapper {
        public boolean value;

        public BooleanWrapper(boolean value) {
            this.value = value;
        }
    }

    /**
     * Carries the source file, the comment timestamp and the header id from saveComment to
     * TaskCompressVideo.
     */
    public class StuffForVideoCompress{
        public File fileForVideoCompress;
        public long timeForVideoCompres;
        public String docId;

        public  StuffForVideoCompress (File fileForVideoCompress, long timeForVideoCompres, String docId){
            this.fileForVideoCompress = fileForVideoCompress;
            this.timeForVideoCompres = timeForVideoCompres;
            this.docId = docId;
        }
    }

    /**
     * Compresses a saved video in the background and then, under the semaphore, updates the
     * comment record or removes a failed output.
     */
    public class TaskCompressVideo extends AsyncTask<StuffForVideoCompress, Void, Void> {
        public String pathToReEncodedFile = null;
        public boolean isCompressOk = true;
        public StuffForVideoCompress localSfvc = null;

        private TaskCompressVideo() {
        }

        @Override
        public Void doInBackground(StuffForVideoCompress... params) {
            try {
                // The parameters are copied into a field so that onPostExecute can read them.
                localSfvc = new StuffForVideoCompress(params[0].fileForVideoCompress, params[0].timeForVideoCompres, params[0].docId);
                pathToReEncodedFile = new VideoCompressor().compress(params[0].fileForVideoCompress, params[0].timeForVideoCompres);
            } catch (Throwable t) {
                // Any Throwable from the compressor is caught and only clears isCompressOk, so
                // onPostExecute takes the cleanup branch.
                Logger2.error(TAG, "TaskCompressVideo: Compressing failed!", t);
                isCompressOk = false;
            }
            return null;
        }

        /**
         * On success the comment is found by its timestamp and marked unsynced, so the next push
         * sends the video; a small video was stored as synced by saveComment. On failure, a
         * partial output file is deleted if its path is known.
         */
        @Override
        public void onPostExecute(Void result) {
            try {
                semaphore.acquire();
                if (isCompressOk) {
                    CommentDB db = CommentDB.getInstance();
                    Comment c = db.getComment(String.valueOf(localSfvc.timeForVideoCompres));
                    if (c != null) {
                        c.setSync(false);
                        HotelInfoPreferences.getUserId();
                        db.insertOrUpdateCommentHeaderAndItem(localSfvc.docId, "false", c);
                    }
                } else {
                    if (pathToReEncodedFile != null) {
                        File f = new File(pathToReEncodedFile);
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                }
            } catch (Exception e) {
                Logger2.error(TAG, "Exception!!! TaskCompressVideo.onPostExecute()", e);
            } finally {
                semaphore.release();
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }
}
