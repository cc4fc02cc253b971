/*
 * Builds a Jetty handler collection from a map of connectors to handlers. Each entry gets a
 * ConnectorHolder slot and has its handler added as a bean, and then all handlers are installed
 * together. Handler order follows the map's iteration order.
 */
package app.server2;

import java.util.Map;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.handler.HandlerCollection;

public final class ConnectorHandlerCollection extends HandlerCollection {

   public static final class ConnectorHolder {
   }

   public final ConnectorHolder[] connectorHolders;

   public ConnectorHandlerCollection(final Map<Connector, Handler> connectorHandlerMap) {
      this.connectorHolders = new ConnectorHolder[connectorHandlerMap.size()];
      int n = 0;

      for (final Map.Entry<Connector, Handler> entry : connectorHandlerMap.entrySet()) {
         final Connector key = entry.getKey();
         final Handler value = entry.getValue();

         connectorHolders[n] = new ConnectorHolder();
         addBean(entry.getValue());
         ++n;
      }

      this.setHandlers(connectorHandlerMap.values().toArray(new Handler[connectorHandlerMap.size()]));
   }
   
}
