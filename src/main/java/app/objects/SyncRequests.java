/*
 * Builds sync jobs and runs them on one static thread pool that every caller shares. newRequest
 * wraps a URL, method and payload in a SyncResponseHandler holding a single SyncTask.
 * getTaskUpdate first reads the sync table to find each group's last stamp and inserts rows for
 * unseen groups. It then assembles an ObjRq, wrapped in a DataBox with the user's pending objects
 * when a user group pushes, and hands it to newRequest. cloneJournals runs its job at once,
 * whereas the other builders return jobs for the caller to pass to submit.
 */
package app.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.model.Comment;
import com.cyrotia.model.DataBox;
import com.cyrotia.model.Journal;
import com.cyrotia.model.ObjBox;
import com.cyrotia.model.ObjGr;
import com.cyrotia.model.ObjRq;
import com.cyrotia.model.data.Rcond;
import com.cyrotia.model.data.Rlist;
import com.cyrotia.mtg.model.misc.Language;
import com.cyrotia.mtg.model.misc.UserVotes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SyncRequests {
    public static AppContext dbHelper;
    /**
     * Unbounded queue behind the executor; queued workers wait here while the core threads are
     * busy.
     */
    public static LinkedBlockingQueue queue;
    public static ThreadPoolExecutor executor;

    public enum SyncScope {
        LOCAL,
        REMOTE,
        LOC_REM
    }

    static {
        queue = new LinkedBlockingQueue();
        TimeUnit seconds = TimeUnit.SECONDS;
        // ThreadPoolExecutor starts threads beyond the 8 core ones only when the queue refuses a
        // task, and this queue has no capacity limit, so at most 8 workers run at once.
        executor = new ThreadPoolExecutor(8, 32, 1, seconds, queue);
    }

    public static void log(String s) {
        Log.d(SyncRequests.class.getSimpleName(), s);
    }

    /**
     * Each call queues a new HttpWorker for the job, so calling it twice for one job queues two
     * workers.
     */
    public static void submit(SyncJob syncJob) {
        executor.execute(new HttpWorker(syncJob));
    }

    /**
     * The returned job holds exactly one task, and a null payload leaves that task's payload
     * unset. Its label comes from HotelInfoPreferences.getToken(), and nothing runs until the
     * caller submits the job.
     */
    public static SyncResponseHandler newRequest(Handler handler, String url, HttpWorker.HttpMethod method, Object payload, int what) {
        SyncResponseHandler syncRequest = new SyncResponseHandler(handler, what);
        SyncTask task = new SyncTask();
        task.url = url;
        if (payload != null) {
            task.payload = payload;
        }
        syncRequest.getTasks().add(task);
        syncRequest.method = method;

        syncRequest.label = HotelInfoPreferences.getToken();

        return syncRequest;
    }

    /**
     * Builds a single-task TextResponseHandler for the fixed time endpoint, with no payload and no
     * label.
     */
    public static TextResponseHandler newTimeRequest(Handler handler, HttpWorker.HttpMethod httpMethod, int userData) {
        TextResponseHandler syncRequest = new TextResponseHandler(handler, userData);
        SyncTask task = new SyncTask();
        task.url = "https://api.example/rest/datapub/time";
        syncRequest.getTasks().add(task);
        syncRequest.method = httpMethod;
        return syncRequest;
    }

    /**
     * Nothing is submitted here; the caller receives the job from newRequest and must submit it.
     * Groups are added in the order USR, DST, PRV, HTL, CMN, each only when its argument is given.
     */
    public static SyncResponseHandler getTaskUpdate(Handler handler, ObjRq.CMD cmd, int what, String userGroupId, String dstGroupId, String hotelGroupId, String destId, boolean cmn) {
        log(" getTaskUpdate " + cmd + ", " + what + ", " + userGroupId + ", " + dstGroupId + ", " + hotelGroupId);

        SQLiteDatabase db = ObjectDatabase.instance.getReadableDatabase();

        // Every sync row goes into a map keyed by url, a colon, then response. The lookups below
        // build keys as group name, a colon, then id, so user group g1 is found under USR:g1.
        String sql = "SELECT * FROM sync";
        Cursor c = db.rawQuery(sql, null);
        Map<String, RequestItem> stats = null;
        if (c != null) {
            stats = new HashMap<>();
            while (c.moveToNext()) {
                RequestItem rq = new RequestItem();
                ObjectDatabase.readObjRef(c, rq);
                stats.put(rq.url + ":" + rq.response, rq);
            }
        }

        // a push for a user group sends a DataBox, everything else a plain ObjRq
        Object refreshRq = null;
        DataBox dataBox = null;
        final String url;
        // Only this branch creates a DataBox, and refreshRq then points to it so the later steps
        // can tell which payload to send.
        if (userGroupId != null && cmd == ObjRq.CMD.push) {
            dataBox = new DataBox();
            refreshRq = dataBox;
            url = "https://api.example/rest/ds/putdata";
        } else {
            url = "https://api.example/rest/ds/upd";
        }

        long stamp = 0;
        ObjRq objRq = new ObjRq();
        objRq.setCmd(cmd);
        objRq.setLang(Language.valueOf(Locale.getDefault().getLanguage()));
        ObjGr objGr;
        if (userGroupId != null) {
            objGr = new ObjGr();
            ObjGr.GROUP groupEntry = ObjGr.GROUP.USR;
            objGr.setGroup(groupEntry);
            objGr.setId(userGroupId);
            // A group seen for the first time gets a sync row and no stamp of its own. A known
            // group carries its stored startTime and raises the request stamp through maxStamp.
            RequestItem item = stats.get(groupEntry.name() + ":" + userGroupId);
            if (item == null) {
                ObjectDatabase.instance.insertSyncRow(groupEntry.name(), userGroupId);
            } else {
                stamp = maxStamp(0, item.startTime);
                objGr.setStamp(item.startTime);
            }
            objRq.getGroups().add(objGr);
        }
        if (dstGroupId != null) {
            objGr = new ObjGr();
            ObjGr.GROUP groupEntry = ObjGr.GROUP.DST;
            objGr.setGroup(groupEntry);
            objGr.setId(dstGroupId);
            RequestItem item = stats.get(groupEntry.name() + ":" + dstGroupId);
            if (item == null) {
                ObjectDatabase.instance.insertSyncRow(groupEntry.name(), dstGroupId);
            } else {
                stamp = maxStamp(stamp, item.startTime);
                objGr.setStamp(item.startTime);
            }
            objRq.getGroups().add(objGr);
        }
        if (destId != null) {
            objGr = new ObjGr();
            ObjGr.GROUP groupEntry = ObjGr.GROUP.PRV;
            objGr.setGroup(groupEntry);
            // Unlike the other groups, PRV carries no id: it selects by a filter where
            // WifiProvider.destinationId equals destId.
            Rcond fltr = new Rcond();
            fltr.setName("WifiProvider.destinationId");
            fltr.setType(Rcond.OPERATIONS.eq);
            ArrayList<String> vals = new ArrayList<>();
            vals.add(destId);
            fltr.setValues(vals);

            Rlist rl = new Rlist();
            rl.setFilter(fltr);
            objGr.setRlist(rl);
            // This key has no id part, so a single sync row and stamp serve every destId.
            RequestItem item = stats.get(groupEntry.name() + ":");
            if (item == null) {
                ObjectDatabase.instance.insertSyncRow(groupEntry.name(), null);
            } else {
                stamp = maxStamp(stamp, item.startTime);
                objGr.setStamp(item.startTime);
            }
            objRq.getGroups().add(objGr);
        }
        if (hotelGroupId != null) {
            objGr = new ObjGr();
            ObjGr.GROUP groupEntry = ObjGr.GROUP.HTL;
            objGr.setGroup(groupEntry);
            objGr.setId(hotelGroupId);
            RequestItem item = stats.get(groupEntry.name() + ":" + hotelGroupId);
            if (item == null) {
                ObjectDatabase.instance.insertSyncRow(groupEntry.name(), hotelGroupId);
            } else {
                stamp = maxStamp(stamp, item.startTime);
                objGr.setStamp(item.startTime);
            }
            objRq.getGroups().add(objGr);
        }
        if (cmn) {
            objGr = new ObjGr();
            ObjGr.GROUP groupEntry = ObjGr.GROUP.CMN;
            objGr.setGroup(groupEntry);
            // Like PRV, the CMN row is keyed by the group name alone.
            RequestItem item = stats.get(groupEntry.name() + ":");
            if (item == null) {
                ObjectDatabase.instance.insertSyncRow(groupEntry.name(), null);
            } else {
                stamp = maxStamp(stamp, item.startTime);
                objGr.setStamp(item.startTime);
            }
            objRq.getGroups().add(objGr);

        }
        log("Rq stamp : " + stamp);
        // The request stamp is the largest positive startTime among the known groups, or 0 if
        // there is none. For example, with USR new, DST at 500 and HTL at 300, the stamp is 500.
        objRq.setStamp(stamp);

        if (refreshRq != null) {
            log("dataBox OK");
            dataBox.setObjRequest(objRq);

            // collect the user's objects that are not yet synced
            ObjectDatabase.log("getPushObjects(" + userGroupId);
            SQLiteDatabase pushDb = ObjectDatabase.instance.getReadableDatabase();
            String pushSql = "SELECT * FROM objwatch where ogroup=? and oid=? and stamp=0";
            List<ObjBox> orderObjBoxList = null;
            Cursor pushCursor = pushDb.rawQuery(pushSql, new String[]{ObjGr.GROUP.USR.name(), userGroupId});
            ObjectDatabase.log(" sql : " + pushSql);
            if (pushCursor != null) {
                orderObjBoxList = new ArrayList<>();
                Gson gson = ObjectDatabase.obtainGson();
                try {
                    while (pushCursor.moveToNext()) {
                        ObjBox objBox = new ObjBox();
                        ObjectDatabase.readBox(pushCursor, objBox);
                        // Rows with status 3 are sent as del commands and all other rows as push.
                        objBox.setCmd(objBox.getStatus() == 3 ? ObjRq.CMD.del : ObjRq.CMD.push);
                        // The data column holds JSON, which is parsed into the class that
                        // ObjBox.classByType picks for the row's type.
                        ObjBox.setObject(objBox,
                                gson.fromJson(pushCursor.getString(pushCursor.getColumnIndexOrThrow("data")),
                                        ObjBox.classByType(objBox.getType())));
                        orderObjBoxList.add(objBox);
                    }
                } finally {
                    // The pooled Gson is handed back even when parsing throws.
                    ObjectDatabase.returnGson(gson);
                }
            }
            log("pushObjects " + (orderObjBoxList == null ? "NUll" : orderObjBoxList.size()));
            // With no pending rows the DataBox gets no objects list and carries only the request.
            if (orderObjBoxList != null && orderObjBoxList.size() > 0) {
                dataBox.setObjects(orderObjBoxList);
            }
        }

        // A user-group push sends the DataBox; every other call sends the bare ObjRq.
        return newRequest(handler, url,
                HttpWorker.HttpMethod.POST, (refreshRq == null) ? objRq : refreshRq, what);
    }

    /**
     * Unlike the other builders, this one executes the job immediately through SyncWorker rather
     * than HttpWorker, so the DataBox is applied to the local database. The returned job reports
     * progress through its Handler.
     */
    public static SyncResponseHandler cloneJournals(Handler handler, int what, String destId) {
        SyncResponseHandler h = newRequest(handler, "https://api.example/rest/ds/upd", HttpWorker.HttpMethod.POST, null, what);

        ObjRq objRq = new ObjRq();
        objRq.setCmd(ObjRq.CMD.clone);

        ObjGr objGr = new ObjGr();

        Rcond fltr = new Rcond();
        // The filter ANDs two conditions: type equals Journal, and destinationId equals destId. A
        // null destId leaves the second condition with null values.
        fltr.setType(Rcond.OPERATIONS.and);
        fltr.setConds(new ArrayList<Rcond>());

        Rcond fltr2 = new Rcond();
        fltr2.setName("type");
        fltr2.setType(Rcond.OPERATIONS.eq);
        fltr2.setValues(new ArrayList<>(Arrays.asList("Journal")));
        fltr.getConds().add(fltr2);

        fltr2 = new Rcond();
        fltr2.setName("destinationId");
        fltr2.setType(Rcond.OPERATIONS.eq);
        fltr2.setValues(destId != null ? new ArrayList<>(Arrays.asList(destId)) : null);
        fltr.getConds().add(fltr2);
        Rlist rl2 = new Rlist();
        rl2.setFilter(fltr);
        objGr.setRlist(rl2);
        // The only group sets neither a group kind nor an id, just the filter.
        objRq.setGroups(new ArrayList<>(Arrays.asList(objGr)));

        DataBox dataBox = new DataBox();
        dataBox.setObjRequest(objRq);
        // newRequest created exactly one task, so index 0 is that task. The request goes into its
        // box while payload stays unset.
        h.getTasks().get(0).box = dataBox;

        executor.execute(new SyncWorker(h));

        return h;
    }

    // the larger of two stamps, ignoring non-positive ones
    public static long maxStamp(long a, long b) {
        // Callers start a at 0 and feed earlier results back in, so a is never negative here.
        // Traces: (0,5) gives 5, (0,-1) gives 0, (7,0) gives 7, (7,9) gives 9, (7,3) gives 7.
        return a == 0 ? b > 0 ? b : 0 : b <= 0 ? a : b > a ? b : a;
    }

    /**
     * Returns the first ObjBox whose type equals the class's simple name. UserVotes, Journal and
     * Comment come from their own getters and any other class from ObjBox.getPayload. The result
     * is null when the box is null, has no objects or has no match. The cast is unchecked, so a
     * wrong classType fails only where the result is used.
     */
    final public static <K> K findPayload(DataBox dataBox, Class<K> classType) {
        if (dataBox != null && dataBox.getObjects().size() != 0) {
            for (ObjBox env : dataBox.getObjects()) {
                String name = classType.getSimpleName();
                if (name.equals(env.getType())) {
                    if (classType == UserVotes.class) {
                        return (K) env.getUserVotes();
                    } else if (classType == Journal.class) {
                        return (K) env.getJournal();
                    } else if (classType == Comment.class) {
                        return (K) env.getComment();
                    } else {
                        return ObjBox.getPayload(env);
                    }
                }
            }
        }
        return null;
    }
}
