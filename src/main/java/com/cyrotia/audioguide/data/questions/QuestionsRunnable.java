/*
 * Runs one of three jobs picked by an integer mode, with target and argument cast in run() to
 * types that depend on that mode. Mode 0 sends skipped nodes for a user from two strings. Mode 1
 * fetches chat messages on the calling thread, posts a TaskRunnable2 to the activity's UI thread
 * when the fetch returns "3", and then quits the given HandlerThread. Any other mode shows a
 * partner agreement in the browser activity. Callers must pass the types their mode expects, or a
 * cast throws ClassCastException.
 */
package com.cyrotia.audioguide.data.questions;

import android.app.Activity;
import android.os.HandlerThread;

import com.goterl.lazysodium.LazySodium;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.BrowserActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatSyncHelper;

import app.callbacks.BrowserThread;
import app.callbacks.TaskRunnable2;

import java.util.Objects;

import logging.Logger2;

public final class QuestionsRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final Object argument;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                QuestionsHelper.sendSkippedNodesForUser((String)this.target, (String)this.argument);
                break;
            case 1: {
                Activity activity = (AGActionBarActivity)this.target;
                HandlerThread messageThread = (HandlerThread)this.argument;
                final LazySodium sodium = AGActionBarActivity.lazySodium;
                // A null activity throws NullPointerException here, before the try block, so the
                // fetch never runs and the finally below never quits the thread.
                Objects.requireNonNull(activity);
                try {
                    // call() runs synchronously on whatever thread executes this runnable, so only
                    // the follow-up UI work is handed to runOnUiThread.
                    if (new ChatSyncHelper.GetMessagesTask().call().equals("3")) {
                        activity.runOnUiThread(new TaskRunnable2(activity, 0));
                    }
                }
                catch (Exception e) {
                    String TAG = "AGActionBarActivity";
                    Logger2.error(TAG, "Exception!!!", e);
                }
                finally {
                    // Quits the thread whether the fetch returned normally or threw, so it does
                    // not stay alive after this one job.
                    messageThread.quit();
                }
                break;
            }
            // Covers every mode other than 0 and 1; for example, mode 2 lands here.
            default: {
                BrowserThread browserThread = (BrowserThread)this.target;
                byte[] partnerAgreement = (byte[])this.argument;
                final BrowserActivity browser = browserThread.browser;
                final int defaultMenuFlag = BrowserActivity.DEFAULT_MENU_FLAG;
                browser.showPartnerAgreement(partnerAgreement);
                break;
            }
        }
    }

    /**
     * The mode comes last, after target and argument, which is a different order from the fields.
     */
    public QuestionsRunnable(final Object target, final Object argument, final int mode) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }
}
