package com.cyrotia.audioguide.data.providers;

import android.net.Uri;

import com.cyrotia.audioguide.AGApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Pictures of the device's gallery, by file path or content URI (the user's own journal media).
 */
public class GalleryAccessProvider {

    /** The picture's data, or null when there is no such picture. */
    public InputStream getInputStream(String name) throws IOException {
        if (name == null || name.isEmpty()) {
            return null;
        }
        if (name.startsWith("content://") || name.startsWith("file://")) {
            return AGApplication.instance.getContentResolver().openInputStream(Uri.parse(name));
        }
        File f = new File(name);
        return f.isFile() ? new FileInputStream(f) : null;
    }
}
