/*
 * Class whose constructor creates a hash map and an array list.
 */
package nav.route;

import java.util.ArrayList;
import java.util.HashMap;

public class RouteRegistry {
    public RouteRegistry() {
        new HashMap();
        new ArrayList();
    }
}
