/*
 * Accepts file names that end in ".ghz" or "_13-gh"; null names are rejected.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import java.io.File;
import java.io.FilenameFilter;

public final class GhzFileFilter implements FilenameFilter {

    @Override // java.io.FilenameFilter
    public final boolean accept(File file, String str) {
        return str != null && (str.endsWith(".ghz") || str.endsWith("_13-gh"));
    }
}
