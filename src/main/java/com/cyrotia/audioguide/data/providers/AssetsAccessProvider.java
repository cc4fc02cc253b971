/*
 * Serves resources bundled in the APK's assets, found at the type's sub path plus the name.
 * Whenever an asset cannot be opened, it falls back to the superclass's lookup.
 */
package com.cyrotia.audioguide.data.providers;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.ResourceType;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * Resources packed in the app's assets, in the sub path of their type.
 */
public class AssetsAccessProvider extends AbstractAccessProviderChain {

    /**
     * A null type means no sub path, so the name alone is the asset path.
     */
    private static String path(ResourceType type, String resourceName) {
        return (type != null ? type.getSubPath() : "") + resourceName;
    }

    @Override
    protected InputStream getLocalInputStream(ResourceType type, String resourceName) {
        // Null or empty names skip the asset lookup and yield null at once.
        if (resourceName != null && !resourceName.isEmpty()) {
            try {
                return AGApplication.instance.getAssets().open(path(type, resourceName));
            } catch (IOException notInAssets) {
                // not packed: the next provider is asked
            }
        }
        return null;
    }

    @Override
    public Uri getUri(ResourceType type, String resourceName) {
        try {
            AGApplication.instance.getAssets().open(path(type, resourceName)).close();
            return Uri.parse("file:///android_asset/" + path(type, resourceName));
        } catch (IOException e) {
            return super.getUri(type, resourceName);
        }
    }

    @Override
    public FileDescriptor getFileDescriptor(ResourceType type, String resourceName) throws IOException {
        try {
            // openFd only works for assets stored uncompressed in the APK; any IOException, a
            // compressed asset included, falls back to the superclass.
            AssetFileDescriptor afd = AGApplication.instance.getAssets().openFd(path(type, resourceName));
            return afd.getFileDescriptor();
        } catch (IOException e) {
            return super.getFileDescriptor(type, resourceName);
        }
    }
}
