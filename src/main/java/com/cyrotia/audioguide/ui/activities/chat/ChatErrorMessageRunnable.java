/*
 * Carries an error text to the UI thread and shows it in the activity's close dialog, with a title
 * chosen by the action code. ConvertVideoRunnable posts it with code 1 after a failed conversion.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import com.cyrotia.audioguide.london.R;

public final class ChatErrorMessageRunnable implements Runnable
{
    public final int action;
    public final CustomHolderMessagesActivity activity;
    public final String text;

    @Override
    public final void run() {
        // The action only selects the dialog title.
        switch (action) {
            // Code 0 uses the video title. Every other value, including the 1 used for conversion
            // errors, gets the compression-failed title.
            case 0:
                activity.showCloseDialog(text, activity.getString(R.string.chat_video_title));
                return;
            default:
                activity.showCloseDialog(text, activity.getString(R.string.chat_file_compression_failed));
                return;
        }
    }

    public ChatErrorMessageRunnable(CustomHolderMessagesActivity activity, String text, int action) {
        this.action = action;
        this.activity = activity;
        this.text = text;
    }
}
