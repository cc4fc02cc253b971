/*
 * Its constructor only builds a four-second Duration and discards it.
 */
package app.server2;

import io.dropwizard.util.Duration;

public final class ServerStaticInit {
   
   public ServerStaticInit() {
      Duration.seconds(4L);
   }
}
