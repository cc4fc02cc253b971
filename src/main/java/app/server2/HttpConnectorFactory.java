package app.server2;

import com.fasterxml.jackson.annotation.JsonTypeName;

import j$.util.Optional;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.valueextraction.Unwrapping;

import k4.n_2;

import org.eclipse.jetty.http.CookieCompliance;
import org.eclipse.jetty.http.HttpCompliance;
import org.eclipse.jetty.io.ArrayByteBufferPool;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;
import org.eclipse.jetty.util.thread.Scheduler;
import org.eclipse.jetty.util.thread.ThreadPool;

/**
 * Selected by configuration type "http". Fields are configurable defaults, and newConnector builds
 * a plain HTTP connector from them.
 */
@JsonTypeName("http")
public final class HttpConnectorFactory implements ConnectorFactory {

   public int port = 8080;

   @NotNull
   public n9.a_2 inputBufferSize = n9.a_2.b(8L);

   @NotNull
   public n9.a_2 outputBufferSize = n9.a_2.b(32L);

   @NotNull
   public n9.a_2 requestHeaderSize = n9.a_2.b(8L);

   @NotNull
   public n9.a_2 responseHeaderSize = n9.a_2.b(8L);

   @NotNull
   public n9.a_2 headerCacheSize = n9.a_2.a(512L);

   @NotNull
   public n9.c_2 idleTimeout = n9.c_2.b(30L);

   @NotNull
   public n9.a_2 minRequestDataRate = n9.a_2.a(0L);

   @NotNull
   public n9.a_2 minResponseDataRate = n9.a_2.a(0L);

   @NotNull
   public n9.a_2 bufferMinSize = n9.a_2.a(64L);

   @NotNull
   public n9.a_2 bufferMaxSize = n9.a_2.a(1024L);

   @NotNull
   public n9.a_2 bufferQueueSize = n9.a_2.b(64L);

   /**
    * When empty, -1 is passed to ServerConnector and Jetty picks the count; a given value must be
    * at least 1.
    */
   @Min(value = 1L, payload = Unwrapping.Unwrap.class)
   public Optional<Integer> acceptorCount = Optional.empty();

   @Min(value = 1L, payload = Unwrapping.Unwrap.class)
   public Optional<Integer> selectorCount = Optional.empty();
   
   public boolean reuseAddress = true;

   public boolean sendDateHeader = true;

   /**
    * The HTTP compliance mode is fixed when the connection factory is constructed.
    */
   public HttpCompliance httpCompliance = HttpCompliance.RFC7230;

   public CookieCompliance requestCookieCompliance = CookieCompliance.RFC6265;

   public CookieCompliance responseCookieCompliance = CookieCompliance.RFC6265;

   

   /* -------------------------------- methods ---------------------- */

   public final ServerConnector createConnector(final Server server, final Scheduler scheduler, final ByteBufferPool byteBufferPool, final String beanName, final ThreadPool threadPool, final ConnectionFactory... connectionFactories) {
      final ServerConnector serverConnector = new ServerConnector(
            server, threadPool, scheduler, byteBufferPool, 
            this.acceptorCount.orElse(-1).intValue(), this.selectorCount.orElse(-1).intValue(), 
            connectionFactories);

      serverConnector.setPort(this.port);
      // A null host makes Jetty listen on all interfaces.
      serverConnector.setHost((String)null);
      // The connector always opens its own channel instead of inheriting one from the launching
      // process.
      serverConnector.setInheritChannel(false);

      final int defaultOptions = ServerConstants.defaultOptions;
      int maxConnections;
      // The fallback accept backlog is 200 on Windows and 128 elsewhere; it is used only when the
      // kernel somaxconn value cannot be read.
      if (System.getProperty("os.name", "").toLowerCase(Locale.US).contains("win")) {
         maxConnections = 200;
      }
      else {
         maxConnections = 128;
      }

      // The read runs inside doPrivileged, so permission checks stop at this code rather than at
      // its callers.
      final PrivilegedAction<Integer> privilegedAction = (PrivilegedAction<Integer>)new SomaxconnReader(maxConnections);
      serverConnector.setAcceptQueueSize(AccessController.<Integer>doPrivileged(privilegedAction));
      serverConnector.setReuseAddress(this.reuseAddress);
      serverConnector.setIdleTimeout(this.idleTimeout.c());
      serverConnector.setName(beanName);
      return serverConnector;
   }

   public final ByteBufferPool createByteBufferPool() {
      // The sizes must fit in int, because the casts truncate larger values.
      return (ByteBufferPool)new ArrayByteBufferPool(
            (int)this.bufferMinSize.c(), 
            (int)this.bufferMaxSize.c(), 
            (int)this.bufferQueueSize.c());
   }
   
   @Override
   public final Connector newConnector(final Server server, final n_2 registry, final String name, final ThreadPool threadPool) {
      // The configuration is built first because the connection factory takes it at construction.
      final HttpConnectionFactory newHttpConnectionFactory = this.createHttpConnectionFactory(this.createHttpConfiguration());
      // Each connector gets its own scheduler.
      final ScheduledExecutorScheduler scheduler = new ScheduledExecutorScheduler();
      final ByteBufferPool byteBufferPool = this.createByteBufferPool();
      // Despite its name, this array holds exactly one factory: the HTTP factory inside a
      // ConnectionFactoryWrapper.
      final ConnectionFactory[] emptyArray = new ConnectionFactory[1];
      
      // Called with the name from connectionBeanName before the connector is created.
      registry.i(this.connectionBeanName());
      emptyArray[0] = new ConnectionFactoryWrapper((ConnectionFactory)newHttpConnectionFactory);
      return (Connector)this.createConnector(server, (Scheduler)scheduler, byteBufferPool, name, threadPool, emptyArray);
   }
   
   public final HttpConfiguration createHttpConfiguration() {
      final HttpConfiguration httpConfiguration = new HttpConfiguration();

      httpConfiguration.setHeaderCacheSize((int)this.headerCacheSize.c());
      httpConfiguration.setOutputBufferSize((int)this.outputBufferSize.c());
      httpConfiguration.setRequestHeaderSize((int)this.requestHeaderSize.c());
      httpConfiguration.setResponseHeaderSize((int)this.responseHeaderSize.c());
      httpConfiguration.setSendDateHeader(this.sendDateHeader);
      // The server version header is never sent, whatever the configuration says.
      httpConfiguration.setSendServerVersion(false);
      // With Jetty, a rate of 0 sets no minimum data rate.
      httpConfiguration.setMinResponseDataRate(this.minResponseDataRate.c());
      httpConfiguration.setMinRequestDataRate(this.minRequestDataRate.c());
      httpConfiguration.setRequestCookieCompliance(this.requestCookieCompliance);
      httpConfiguration.setResponseCookieCompliance(this.responseCookieCompliance);
      
      return httpConfiguration;
   }
   
   public final HttpConnectionFactory createHttpConnectionFactory(final HttpConfiguration httpConfiguration) {
      final HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory(httpConfiguration, this.httpCompliance);
      httpConnectionFactory.setInputBufferSize((int)this.inputBufferSize.c());
      return httpConnectionFactory;
   }
   
   public final String connectionBeanName() {
      // The parts are the factory class name, null, the port and "connections"; with the default
      // port the port part is "8080".
      return n_2.e(HttpConnectionFactory.class.getName(),  new String[] { null, Integer.toString(this.port), "connections" });
   }
}
