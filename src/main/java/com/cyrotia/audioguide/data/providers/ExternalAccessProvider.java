/*
 * Finds downloaded resource files on disk and serves them as streams, file URIs or file
 * descriptors. When no file is found, it defers to the superclass. All three public methods run
 * the same find lookup, so the root order and the absolute-path rule apply to each of them.
 */
package com.cyrotia.audioguide.data.providers;

import android.net.Uri;

import com.cyrotia.audioguide.data.ResourceType;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.state.AppState;

/**
 * Resources downloaded to the device: looked up under the app's storage folder, then under its
 * external folder, in the sub path of their type; an absolute path is taken as it is.
 */
public class ExternalAccessProvider extends AbstractAccessProviderChain {

    /**
     * Returns the first existing regular file; directories and missing paths count as not found.
     */
    private File find(ResourceType type, String resourceName) {
        if (resourceName == null || resourceName.isEmpty()) {
            return null;
        }
        File direct = new File(resourceName);
        // An absolute name bypasses both roots and the type's sub path.
        if (direct.isAbsolute()) {
            return direct.isFile() ? direct : null;
        }
        String sub = type != null ? type.getSubPath() : "";
        // The storage path is tried before the external app path, and a null root is skipped.
        String[] roots = {AppState.getStoragePath(), AppState.getExternalAppPath()};
        for (String root : roots) {
            if (root == null) {
                continue;
            }
            // No separator is added between sub path and name, so the sub path must end with its
            // own; e.g. sub "audio/" and name "a.mp3" give root/audio/a.mp3.
            File f = new File(root, sub + resourceName);
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    @Override
    protected InputStream getLocalInputStream(ResourceType type, String resourceName) throws IOException {
        File f = find(type, resourceName);
        // Null tells the chain this provider has no file for the resource.
        return f != null ? new FileInputStream(f) : null;
    }

    @Override
    public Uri getUri(ResourceType type, String resourceName) {
        File f = find(type, resourceName);
        return f != null ? Uri.fromFile(f) : super.getUri(type, resourceName);
    }

    @Override
    public FileDescriptor getFileDescriptor(ResourceType type, String resourceName) throws IOException {
        File f = find(type, resourceName);
        // The descriptor comes from a FileInputStream freshly opened on the found file.
        return f != null ? new FileInputStream(f).getFD() : super.getFileDescriptor(type, resourceName);
    }
}
