package compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Permission check that works on every API level.
 */
public final class AndroidCompat {

    public static int checkSelfPermissionCompat(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
