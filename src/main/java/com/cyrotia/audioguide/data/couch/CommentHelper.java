package com.cyrotia.audioguide.data.couch;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.couch.data.Comment;
import com.cyrotia.mtg.model.misc.PoiViewType;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.Poi;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.state.AppState;

/**
 * Conversions of journal entries: from the maps UserDb builds and pulls, to map points, and the
 * image turning their photos need.
 */
public final class CommentHelper {

    private CommentHelper() {
    }

    private static Double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Builds the entry the map describes (keys lat, lng, time, type, dcimfile, deviceId,
     * journalId, extId, objectId, sync, isDeletedByUser). Its id is its time. Null without a time.
     */
    public static Comment readComment(Map<String, Object> map, String userId) {
        Object time = map.get("time");
        if (!(time instanceof Number)) {
            return null;
        }
        Comment comment = new Comment();
        long date = ((Number) time).longValue();
        comment.setDate(date);
        comment.setId(String.valueOf(date));
        Double lat = toDouble(map.get("lat"));
        Double lng = toDouble(map.get("lng"));
        if (lat != null && lng != null) {
            comment.setLocation(new LatLng(lat, lng));
        }
        Object type = map.get("type");
        if (type instanceof Comment.CommentMimeType) {
            comment.setMimeType((Comment.CommentMimeType) type);
        } else if (type instanceof String) {
            comment.setMimeType(Comment.CommentMimeType.findByType((String) type));
        }
        comment.setFileName((String) map.get("dcimfile"));
        comment.setDeviceId((String) map.get("deviceId"));
        comment.setJournalId((String) map.get("journalId"));
        comment.setExtId((String) map.get("extId"));
        comment.setObjectId((String) map.get("objectId"));
        comment.setSync(Boolean.TRUE.equals(map.get("sync")));
        comment.setDeletedByUser(Boolean.TRUE.equals(map.get("isDeletedByUser")));
        return comment;
    }

    /**
     * The entry as a map point: a photo shows its three stored sizes (id-mobile/-thumb/-tablet).
     */
    public static Poi convertToPoi(Comment comment) {
        Poi poi = new Poi();
        poi.setId(comment.getId());
        poi.setLocation(comment.getLocation() != null ? comment.getLocation() : new LatLng(0.0, 0.0));
        poi.setTitle(comment.getTitle() != null ? comment.getTitle() : formatDate(comment.getDate()));
        List<String[]> photos = new ArrayList<>();
        if (comment.getMimeType() == Comment.CommentMimeType.PHOTO) {
            String[] sizes = new String[]{comment.getId() + "-mobile.jpg", comment.getId() + "-thumb.jpg", comment.getId() + "-tablet.jpg"};
            photos.add(sizes);
            poi.setMainPhotos(sizes);
            poi.setViewType(PoiViewType.picture);
        } else if (comment.getMimeType() == Comment.CommentMimeType.AUDIO) {
            poi.setViewType(PoiViewType.audio);
        } else {
            poi.setViewType(PoiViewType.standard);
        }
        poi.setPhotos(photos);
        return poi;
    }

    /** Date and time of an entry, e.g. "16.12.2026 14:05". */
    public static String formatDate(long date) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(date));
    }

    /** Turns the bitmap upright for the given EXIF orientation (others are returned as they are). */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            default:
                return bitmap;
        }
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Records a media file taken at a place as a journal entry of this device and returns the
     * stored entry (null when it could not be stored).
     */
    public static Comment saveMarker(LatLng location, File file, Comment.CommentMimeType type, String description) {
        Comment comment = new Comment();
        long now = System.currentTimeMillis();
        comment.setDate(now);
        comment.setId(String.valueOf(now));
        comment.setLocation(location);
        comment.setFileName(file != null ? file.getPath() : null);
        comment.setMimeType(type);
        comment.setTitle(description);
        comment.setDeviceId(AppState.getDeviceId());
        return UserDb.getInstance(AGApplication.instance).saveComment(comment);
    }
}
