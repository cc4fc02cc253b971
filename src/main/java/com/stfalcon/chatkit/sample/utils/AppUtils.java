/*
 * Shows a toast from either a string resource id or plain text; the int overload resolves the
 * resource and then calls the String overload.
 */
package com.stfalcon.chatkit.sample.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Small UI helpers for the chat screens.
 */
public class AppUtils {

    public static void showToast(Context context, int text, boolean isLong) {
        showToast(context, context.getString(text), isLong);
    }

    public static void showToast(Context context, String text, boolean isLong) {
        // isLong chooses LENGTH_LONG; otherwise LENGTH_SHORT is used.
        Toast.makeText(context, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
