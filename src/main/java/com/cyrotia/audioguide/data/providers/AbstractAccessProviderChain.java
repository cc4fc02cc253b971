/*
 * The base of a chain of resource providers. Each getInputStream variant first asks this
 * provider's getLocalInputStream. When that gives null, it passes the same request to the next
 * provider, so a lookup walks the chain until a provider answers or the chain ends with null. In
 * this base class, getUri and getFileDescriptor skip the local step and only forward.
 */
package com.cyrotia.audioguide.data.providers;

import android.net.Uri;
import android.widget.ImageView;

import com.cyrotia.audioguide.data.ResourceType;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * A provider in a chain: what it does not hold is asked of the next provider.
 */
public abstract class AbstractAccessProviderChain implements IResourceAccessProvider {
    /**
     * null ends the chain; links must not loop back to an earlier provider, as a miss would then
     * forward without end.
     */
    protected AbstractAccessProviderChain next;

    public void setNext(AbstractAccessProviderChain next) {
        this.next = next;
    }

    /** The resource when this provider itself holds it, else null. */
    protected InputStream getLocalInputStream(ResourceType type, String resourceName) throws IOException {
        // By default this provider holds nothing, so a subclass that does not override this method
        // only forwards.
        return null;
    }

    @Override
    public InputStream getInputStream(ResourceType type, String resourceName) throws IOException {
        InputStream own = getLocalInputStream(type, resourceName);
        if (own != null) {
            return own;
        }
        // An IOException from the local lookup or from any later provider reaches the caller;
        // after a failure the request is not passed on to the next provider.
        return next != null ? next.getInputStream(type, resourceName) : null;
    }

    @Override
    public InputStream getInputStream(ResourceType type, String resourceName, boolean isHd) throws IOException {
        // The isHd flag, like the image view below, goes only to the next provider, so a local hit
        // is the same stream whatever the flag.
        InputStream own = getLocalInputStream(type, resourceName);
        if (own != null) {
            return own;
        }
        return next != null ? next.getInputStream(type, resourceName, isHd) : null;
    }

    @Override
    public InputStream getInputStream(ResourceType type, String resourceName, ImageView callbackImageView) throws IOException {
        InputStream own = getLocalInputStream(type, resourceName);
        if (own != null) {
            return own;
        }
        return next != null ? next.getInputStream(type, resourceName, callbackImageView) : null;
    }

    @Override
    public Uri getUri(ResourceType type, String resourceName) {
        return next != null ? next.getUri(type, resourceName) : null;
    }

    @Override
    public FileDescriptor getFileDescriptor(ResourceType type, String resourceName) throws IOException {
        return next != null ? next.getFileDescriptor(type, resourceName) : null;
    }
}
