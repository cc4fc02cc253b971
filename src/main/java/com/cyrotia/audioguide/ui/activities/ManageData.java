/*
 * Developer screen for manual data sync. The tab buttons only log and call refresh, which itself
 * only logs. The pull, push and clone buttons build a task-update request from the stored user id,
 * chat timestamp and hotel id, then submit it. The SQL send button posts a local database file as
 * raw bytes. Results come back as messages to a main-looper SyncMessageHandler, whose what value
 * is the SyncType id given to each request.
 */
package com.cyrotia.audioguide.ui.activities;

import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.model.ObjRq;

import app.callbacks.NotebookAdapter;
import app.settings.AppPreferences;
import app.objects.HttpWorker;
import app.objects.NameValue;
import app.objects.SyncJob;
import app.objects.SyncRequests;
import app.objects.SyncResponseHandler;

import java.io.File;
import java.util.ArrayList;

public class ManageData extends com.cyrotia.audioguide.ui.activities.AGActionBarActivity {

    /**
     * Created at the end of onCreate; the click listeners read it only when clicked, so it is set
     * before any click can run.
     */
    public SyncMessageHandler handler;

    /**
     * Sync kinds whose ids are passed with each request and come back as the what of the result
     * message.
     */
    public enum SyncType {
        UPDATEALL(1),
        DBTOSRV(2);

        public final int id;     // int tracking the action ID

        SyncType(int id) {
            this.id = id;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.manage_data);

        View.OnClickListener tablsListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log("SWT : " + view.getId());
                refresh();
            }
        };

        View.OnClickListener btnListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log("dmj_bt_updateall");

                final String userid = HotelInfoPreferences.getUserId();
                final String since = String.valueOf(AppPreferences.instance.getChatLastDateGetMessages());
                final String hotelID = AppPreferences.instance.getHotelId();
                final String deviceID = since;
                // Pull is the default; clone and push are picked by the clicked button's id.
                ObjRq.CMD cmd = ObjRq.CMD.pull;

                if (view.getId() == R.id.dmj_bt_clone)
                    cmd = ObjRq.CMD.clone;
                else if (view.getId() == R.id.dmj_bt_push)
                    cmd = ObjRq.CMD.push;

                SyncResponseHandler getTaskUpdate = SyncRequests.getTaskUpdate(
                        handler, cmd, SyncType.UPDATEALL.id,
                        userid, since, hotelID, deviceID, true);
                getTaskUpdate.syncEnabled = true; // to enable db sync

                SyncRequests.submit(getTaskUpdate);
            }
        };

        ((Button) findViewById(R.id.dmj_tab_packs)).setOnClickListener(tablsListener);
        ((Button) findViewById(R.id.dmj_tab_tools)).setOnClickListener(tablsListener);
        ((Button) findViewById(R.id.dmj_bt_pull)).setOnClickListener(btnListener);
        ((Button) findViewById(R.id.dmj_bt_push)).setOnClickListener(btnListener);
        ((Button) findViewById(R.id.dmj_bt_clone)).setOnClickListener(btnListener);

        ((Button) findViewById(R.id.dmj_bt_sqldbsend)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log("testBtt : " + view.getId());
                com.cyrotia.model.DataBox localDB = new com.cyrotia.model.DataBox();


                // Binary upload to the putbindata endpoint, tagged DBTOSRV so the handler logs the
                // result under that label.
                SyncJob req = SyncRequests.newRequest(handler,
                        "https://tours.example/rest/ds/putbindata/skip/keep",
                        HttpWorker.HttpMethod.POST, localDB, SyncType.DBTOSRV.id);
                // Sets the request's message to the octet-stream content type for raw bytes.
                req.message = "application/octet-stream";


                // The file sits in the databases folder under the app's data dir.
                String DB_PATH = AGApplication.context.getApplicationInfo().dataDir + "/databases/";
                log("DB_PATH : " + DB_PATH);
                String dbToSend = "TGDB_test.db";

                String fileName = DB_PATH + dbToSend;
                File dbFile = new File(fileName);
                log("DB : " + (dbFile.exists() ? (" yes : " + dbFile.length()) : "no"));

                // If the file is absent the request is still submitted, with no file params
                // attached.
                if (dbFile.exists()) {
                    ArrayList<NameValue> list = new ArrayList();
                    NameValue n = new NameValue();
                    n.name = dbFile.getName();
                    n.value = dbFile;
                    list.add(n);


                    // The file goes in as the first task's params, named after the file and
                    // carrying the File object itself.
                    req.getTasks().get(0).params = list;
                }

                SyncRequests.submit(req);
            }
        });

        new NotebookAdapter();
        handler = new SyncMessageHandler(Looper.getMainLooper());
    }

    /**
     * Only logs; tab clicks end here.
     */
    private void refresh() {
        Log.d("ManageData", "refresh()");
    }

    public static void log(String msg) {
        Log.d("ManageData", msg);
    }

}
