package com.cyrotia.audioguide.data.permission;

import java.util.List;

/**
 * Told the outcome of a runtime permission request. Every outcome is a no-op unless overridden.
 */
public abstract class PermissionRequestListener {

    public void onPermissionsGranted() {
    }

    public void onPermissionsDenied() {
    }

    public void onPermissionsPartiallyGranted(List<String> granted, List<String> denied) {
    }
}
