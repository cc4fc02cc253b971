/*
 * Delegates every ConnectionFactory call unchanged to a wrapped factory, so the wrapper can stand
 * wherever the wrapped one would. Because it extends ContainerLifeCycle and adds the wrapped
 * factory as a bean in its constructor, lifecycle actions on the wrapper also reach the wrapped
 * factory.
 */
package app.server2;

import java.util.List;

import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.util.component.ContainerLifeCycle;

public final class ConnectionFactoryWrapper extends ContainerLifeCycle implements ConnectionFactory {

   public final ConnectionFactory wrapped;
   
   public ConnectionFactoryWrapper(ConnectionFactory wrapped) {
      this.wrapped = wrapped;
      addBean(wrapped);
   }

   @Override
   public String getProtocol() {
      return wrapped.getProtocol();
   }

   @Override
   public List<String> getProtocols() {
      return wrapped.getProtocols();
   }

   @Override
   public Connection newConnection(Connector connector, EndPoint endPoint) {
      return wrapped.newConnection(connector, endPoint);
   }
}
