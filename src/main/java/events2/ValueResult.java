/*
 * Carries one RouteItem as the value of an Event3.
 */
package events2;

import app.poi.RouteItem;

public final class ValueResult implements Event3 {
    public RouteItem value;

    public ValueResult(RouteItem value2) {
        this.value = value2;
    }
}
