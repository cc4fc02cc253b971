/*
 * Carries a target and a string payload to whatever thread runs it, then dispatches by kind: 0
 * passes the payload to a GreenLoadProgressHandler as load progress, and any other kind applies it
 * as a description through a GreenDescriptionThread.
 */
package com.cyrotia.audioguide.ui.activities.green;

public final class GreenCallbackRunnable implements Runnable {
    public final Object target;
    public final String payload;
    public final int kind;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((GreenLoadProgressHandler) target).updateLoadProgress(payload);
                break;
            default:
                GreenDescriptionThread.applyDescription((GreenDescriptionThread) target, payload);
        }
    }
    public GreenCallbackRunnable(Object obj, String str, int i) {
        this.kind = i;
        this.target = obj;
        this.payload = str;
    }
}
