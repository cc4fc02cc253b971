/*
 * On a dialog click, asks the messages activity for audio recording permission and opens its
 * recorder once it is granted; denial does nothing.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.content.DialogInterface;

import com.cyrotia.audioguide.data.permission.PermissionRequestListener;

public final class RecordPermissionClickListener implements DialogInterface.OnClickListener {
    public final CustomHolderMessagesActivity activity;

    public RecordPermissionClickListener(CustomHolderMessagesActivity customHolderMessagesActivity) {
        this.activity = customHolderMessagesActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Which button was pressed is ignored; the recorder opens only from the granted callback,
        // not directly from this click.
        this.activity.requestPermissions2(new String[]{"android.permission.RECORD_AUDIO"}, new PermissionRequestListener() {
            @Override
            public final void onPermissionsDenied() {
            }

            @Override
            public final void onPermissionsGranted() {
                RecordPermissionClickListener.this.activity.showRecorder();
            }
        });
    }
}
