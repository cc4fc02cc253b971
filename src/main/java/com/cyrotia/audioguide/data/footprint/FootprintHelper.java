/*
 * Builds and parses footprint links, then stores visit records and visitors in a local SQLite
 * database. A link carries a partner code, a table code and a URL-safe Base64 event name joined by
 * underscores, escaped with the same "underscore"/"dash" words as shared point links, and parsing
 * undoes these steps in reverse order. Each visit record goes into two tables: the local one keeps
 * it, while the server one acts as a queue that sendVisitInfoToServer empties as uploads succeed.
 * Visitors are kept in their own table keyed by id.
 */
package com.cyrotia.audioguide.data.footprint;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import app.imageloader.BitmapDecoder;
import app.settings.AppPreferences;
import app.state.AppState;

import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.sqllite.SQLiteHelper;
import com.cyrotia.model.VisitInfo;
import com.cyrotia.model.Visitor;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FootprintHelper {
    public static final String EVENT_NAME_KEY = "eventName";
    public static final String LOCAL_VISIT_INFO_TABLE_NAME = "localVisitInfo";
    public static final String PARTNER_ID_KEY = "partnerId";
    public static final String QR_STRING_KEY = "qrString";
    public static final String SERVER_VISIT_INFO_TABLE_NAME = "serverVisitInfo";
    public static final String TABLE_ID_KEY = "tableId";
    public static final String VISITORS_TABLE_NAME = "visitors";

    public FootprintHelper() {
    }

    /**
     * Restores dashes first, then splits on "_": part 0 is the link prefix, 1 the partner code, 2
     * the table code, 3 the escaped event name. With partner "p1", table "t2" and event "Gala",
     * the part "R2FsYQ==" decodes back to "Gala". A string with fewer than four parts or invalid
     * Base64 throws.
     */
    public static Map<String, String> getFootprintFieldsFromQr(String qr) {
        HashMap result = new HashMap();
        qr = qr.replace("dash", "-");
        String[] qrAttrs = qr.split("_");
        result.put("partnerId", qrAttrs[1]);
        result.put("tableId", qrAttrs[2]);
        qrAttrs[3] = qrAttrs[3].replace("underscore", "_");
        int resValue = BitmapDecoder.value;
        byte[] eventName = Base64.decode(qrAttrs[3], Base64.URL_SAFE | Base64.NO_WRAP);
        result.put("eventName", new String(eventName, Charset.forName("UTF-8")));
        return result;
    }

    public static String getFootprintQR() {
        return AppPreferences.instance.getStringPreference(QR_STRING_KEY);
    }

    /**
     * Inverse of getFootprintFieldsFromQr: only the Base64 part has its underscores escaped, while
     * the dash escape applies to the whole link.
     */
    public static String getFootprintStringFromFields(String partnerCode, String tablesCode, String eventName) {
        String footprintFromQr = "https://tours.example/mobileapp?footprint_" + partnerCode + "_" + tablesCode + "_";
        int resValue = BitmapDecoder.value;
        return (footprintFromQr + Base64.encodeToString(eventName.getBytes(Charset.forName("UTF-8")),  Base64.URL_SAFE | Base64.NO_WRAP)
                .replace("_", "underscore")).replace("-", "dash");
    }

    /**
     * Kept in app preferences under QR_STRING_KEY, where getFootprintQR reads it back.
     */
    public static void storeFootprintQR(String qr) {
        AppPreferences.instance.setString(QR_STRING_KEY, qr);
    }

    /**
     * Both tables store the same record under its id, so saving it again replaces the earlier row
     * in each.
     */
    public static void addVisitInfo(VisitInfo visitInfo) {
        SQLiteHelper.saveItemToTable(ResourceProvider.getLocalVisitInfoDBPath(), LOCAL_VISIT_INFO_TABLE_NAME, visitInfo, visitInfo.getId());
        SQLiteHelper.saveItemToTable(ResourceProvider.getLocalVisitInfoDBPath(), SERVER_VISIT_INFO_TABLE_NAME, visitInfo, visitInfo.getId());
    }

    public static void addVisitor(Visitor visitor) {
        SQLiteHelper.saveItemToTable(ResourceProvider.getLocalVisitInfoDBPath(), VISITORS_TABLE_NAME, visitor, visitor.getId());
    }

    /**
     * Whenever parsing returns, the map holds exactly three keys, so this is true exactly when
     * getFootprintFieldsFromQr throws nothing.
     */
    public static boolean checkFootprintQr(String scannedQr) {
        try {
            return getFootprintFieldsFromQr(scannedQr).values().size() == 3;
        } catch (Exception e) {
            return false;
        }
    }

    public static Map<String, VisitInfo> getVisitInfos() {
        return SQLiteHelper.getAllItemsFromTable(ResourceProvider.getLocalVisitInfoDBPath(), LOCAL_VISIT_INFO_TABLE_NAME, VisitInfo.class);
    }

    public static Visitor getVisitor(final String id) {
        return SQLiteHelper.getItemFromTable(ResourceProvider.getLocalVisitInfoDBPath(), VISITORS_TABLE_NAME, Visitor.class, id);
    }

    public static List<Visitor> getVisitors() {
        return new ArrayList<>(SQLiteHelper.getAllItemsFromTable(ResourceProvider.getLocalVisitInfoDBPath(), VISITORS_TABLE_NAME, Visitor.class).values());
    }

    public static void removeVisitor(final String id) {
        SQLiteHelper.removeObjectFromTable(ResourceProvider.getLocalVisitInfoDBPath(), VISITORS_TABLE_NAME, id);
    }

    /**
     * Runs only when a connection is usable and the server queue is non-empty. Each call starts a
     * new HandlerThread, and its task reads the queue again when it runs. A record is removed only
     * if the response exists and either has neither a body nor a code, or has code "409"; other
     * records stay queued for the next call.
     */
    public static void sendVisitInfoToServer() {
        if (AppState.isConnectionUsable()) {
            String dbPath = ResourceProvider.getLocalVisitInfoDBPath();
            if (!SQLiteHelper.getAllItemsFromTable(dbPath, SERVER_VISIT_INFO_TABLE_NAME, VisitInfo.class).isEmpty()) {
                HandlerThread sendVisitThread = new HandlerThread("sendVisitInfoTread");
                sendVisitThread.start();
                final Handler handler = new Handler(sendVisitThread.getLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (VisitInfo visitInfo : SQLiteHelper.getAllItemsFromTable
                                        (dbPath, SERVER_VISIT_INFO_TABLE_NAME, VisitInfo.class).values()) {
                            // The token is set again before each request, so one read from
                            // HotelInfoPreferences per record is used.
                            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                            ResponseHolder visitInfoResponse = HttpRequestHelper.sendHttpRequest("https://tours.example/rest/health/myvisits", visitInfo, ResponseData.class);
                            if ((visitInfoResponse != null && visitInfoResponse.getResponse() == null && visitInfoResponse.getResponseCode() == null) || (visitInfoResponse != null && visitInfoResponse.getResponseCode() != null && visitInfoResponse.getResponseCode().equals("409"))) {
                                SQLiteHelper.removeObjectFromTable(dbPath, SERVER_VISIT_INFO_TABLE_NAME, visitInfo.getId());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Remove and then add under the same id replaces the stored visitor.
     */
    public static void updateVisitor(Visitor visitor) {
        removeVisitor(visitor.getId());
        addVisitor(visitor);
    }
}
