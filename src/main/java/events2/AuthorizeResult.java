/*
 * Wraps one public holder whose type depends on the constructor: an AtomicReference to an
 * AuthHandler for any flag other than 2, a LinkedHashSet for flag 2, or a PoiItem. authorize and
 * removeCallback cast holder to the type they need, so each works only on an instance built the
 * matching way.
 */
package events2;

import android.app.Activity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import auth.AuthHandler;
import listener.EventListener;
import logging.Logs;
import app.poi.PoiItem;

public final class AuthorizeResult implements Event3 {
    public Object holder;

    public AuthorizeResult(int flag) {
        if (flag != 2) {
            holder = new AtomicReference(null);
        } else {
            holder = new LinkedHashSet();
        }
    }

    public final boolean authorize(Activity activity, AuthHandler authHandler) {
        boolean itworked = false;
        // Returns true only for the call whose compareAndSet stored the handler. A handler that
        // cannot authorize gives false without a warning.
        if (((AtomicReference) holder).get() != null) {
            Logs.getLogger().logWarning("Authorize already in progress");
        } else if (authHandler.canAuthorize(activity)) {
            if (((AtomicReference) holder).compareAndSet(null, authHandler)) {
                itworked = true;
            } else {
                Logs.getLogger().logWarning("Failed to update authHandler, authorize already in progress.");
            }
        }
        return itworked;
    }

    public AuthorizeResult(PoiItem poiItem) {
        this.holder = poiItem;
    }

    public final synchronized void removeCallback(EventListener eventListener) {
        ((Set) holder).remove(eventListener);
    }

}
