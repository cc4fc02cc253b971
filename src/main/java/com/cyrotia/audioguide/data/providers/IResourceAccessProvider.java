package com.cyrotia.audioguide.data.providers;

import android.net.Uri;
import android.widget.ImageView;

import com.cyrotia.audioguide.data.ResourceType;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * A source of the app's resources (media, audio, maps ...) by type and name. Null means the
 * source does not hold the resource.
 */
public interface IResourceAccessProvider {
    InputStream getInputStream(ResourceType type, String resourceName) throws IOException;

    InputStream getInputStream(ResourceType type, String resourceName, boolean isHd) throws IOException;

    InputStream getInputStream(ResourceType type, String resourceName, ImageView callbackImageView) throws IOException;

    Uri getUri(ResourceType type, String resourceName);

    FileDescriptor getFileDescriptor(ResourceType type, String resourceName) throws IOException;
}
