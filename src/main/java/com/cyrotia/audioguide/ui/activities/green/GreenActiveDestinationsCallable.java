/*
 * Wraps one fixed destinations request, with an empty id list and the active flag set, as a
 * Callable task.
 */
package com.cyrotia.audioguide.ui.activities.green;

import java.util.concurrent.Callable;

public final class GreenActiveDestinationsCallable implements Callable {
    @Override
    public final Object call() {
        return GreenLaunchPageActivity.requestDestinations("{\"withDestinationIds\": [], \"getActive\":\"true\"}");
    }
}
