/*
 * Handles the HTTP reply of a content check: it looks for the item with itemId in the JSON
 * "content" array of the response body and, on the object reached through callback.this$1.this$0,
 * shows either the item message or the missing-item message, then dismisses progressDialog. A
 * network failure instead shows the service error message and dismisses the dialog.
 */
package com.cyrotia.audioguide.ui.activities;

import android.content.DialogInterface;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.Logger2;
import http.HttpCallback;
import http.HttpResponse2;

public final class ContentCheckCallback implements HttpCallback  {
    public final AGActionBarActivity.CallHandler.ServerRequestHolder callback;
    public final DialogInterface progressDialog;
    public final String itemId,type,name;
    public ContentCheckCallback(AGActionBarActivity.CallHandler.ServerRequestHolder callback, DialogInterface progressDialog, String itemId, String type, String name) {
        this.callback  = callback;
        this.progressDialog = progressDialog;
        this.itemId = itemId;
        this.type   = type;
        this.name   = name;
    }

    @Override
    public final void onFailure(IOException e) {
        // The message is posted through runOnUiThread so it is shown on the UI thread; the dismiss
        // below runs without waiting for it.
        callback.this$1.this$0.runOnUiThread(() ->
                callback.this$1.this$0.showMessage(AGActionBarActivity.SERVICE_NET_ERROR, false, null));
        progressDialog.dismiss();
    }
    @Override
    public final void onResponse(HttpResponse2 response2) {
        try {
            boolean itemAvailable  = false;
            String json = response2.body.string();
            JSONObject obj = new JSONObject(json);
            JSONArray content = (JSONArray) obj.get("content");
            for ( int i = 0; i < content.length(); i++ ){
                JSONObject item = (JSONObject) content.get(i);
                // Ids are compared as strings via toString, so a numeric id 42 in the JSON matches
                // itemId "42"; the first match ends the scan and sets the flag that suppresses the
                // missing-item message.
                if (item.get("id").toString().equals(itemId)){
                    itemAvailable = true;
                    callback.this$1.this$0.showMessageOnUiThread(type,name, itemId, null);
                    break;
                }
            }

            if (!itemAvailable) {
                callback.this$1.this$0.runOnUiThread(() ->
                        callback.this$1.this$0.showMessage(callback.this$1.this$0.TITLE_ITEM_MISSING, false, null));
            }
            progressDialog.dismiss();
        } catch (Exception e) {
            Logger2.error("AGActionBarActivity", "Exception", e);
        }
    }
}
