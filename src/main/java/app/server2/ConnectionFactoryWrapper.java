package app.server2;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.util.component.ContainerLifeCycle;

public final class ConnectionFactoryWrapper extends ContainerLifeCycle implements ConnectionFactory {
   
   /**
    * The wrapped factory is registered as a child bean of this lifecycle container.
    */
   public ConnectionFactoryWrapper(ConnectionFactory wrapped) {
      addBean(wrapped);
   }
}
