/*
 * Reports whether the servlet context's option bits enable sessions (bit 1) or security (bit 2).
 */
package app.server2;

import org.eclipse.jetty.servlet.ServletContextHandler;

public final class SessionAwareContextHandler extends ServletContextHandler
{
   public final boolean sessionsEnabled() {
      return (this._options & 0x1) != 0x0;
   }
   
   public final boolean securityEnabled() {
      return (super._options & 0x2) != 0x0;
   }
}
