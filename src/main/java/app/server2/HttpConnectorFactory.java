/*
 * Turns configured HTTP settings into a Jetty ServerConnector. newConnector builds an
 * HttpConfiguration and wraps an HttpConnectionFactory made from it in ConnectionFactoryWrapper.
 * It also creates a fresh scheduler and buffer pool, registers a timer named by
 * connectionBeanName, and hands everything to createConnector. The public fields are the bound
 * configuration, checked by Bean Validation; sizes and durations are converted to bytes and
 * milliseconds at build time.
 */
package app.server2;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Optional;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.valueextraction.Unwrapping;

import com.codahale.metrics.MetricRegistry;

import io.dropwizard.util.DataSize;
import io.dropwizard.util.Duration;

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
 * Selected when the configuration's type property is "http".
 */
@JsonTypeName("http")
public final class HttpConnectorFactory implements ConnectorFactory {

   public int port = 8080;

   @NotNull
   public DataSize inputBufferSize = DataSize.kibibytes(8L);

   @NotNull
   public DataSize outputBufferSize = DataSize.kibibytes(32L);

   @NotNull
   public DataSize requestHeaderSize = DataSize.kibibytes(8L);

   @NotNull
   public DataSize responseHeaderSize = DataSize.kibibytes(8L);

   @NotNull
   public DataSize headerCacheSize = DataSize.bytes(512L);

   @NotNull
   public Duration idleTimeout = Duration.seconds(30L);

   @NotNull
   public DataSize minRequestDataRate = DataSize.bytes(0L);

   @NotNull
   public DataSize minResponseDataRate = DataSize.bytes(0L);

   @NotNull
   public DataSize bufferMinSize = DataSize.bytes(64L);

   @NotNull
   public DataSize bufferMaxSize = DataSize.bytes(1024L);

   @NotNull
   public DataSize bufferQueueSize = DataSize.kibibytes(64L);

   /**
    * Unwrap applies the minimum of 1 to the contained Integer, so an empty Optional passes and a
    * present 0 is rejected.
    */
   @Min(value = 1L, payload = Unwrapping.Unwrap.class)
   public Optional<Integer> acceptorCount = Optional.empty();

   @Min(value = 1L, payload = Unwrapping.Unwrap.class)
   public Optional<Integer> selectorCount = Optional.empty();
   
   public boolean reuseAddress = true;

   public boolean sendDateHeader = true;

   public HttpCompliance httpCompliance = HttpCompliance.RFC7230;

   public CookieCompliance requestCookieCompliance = CookieCompliance.RFC6265;

   public CookieCompliance responseCookieCompliance = CookieCompliance.RFC6265;

   

   /* -------------------------------- methods ---------------------- */

   public final ServerConnector createConnector(final Server server, final Scheduler scheduler, final ByteBufferPool byteBufferPool, final String beanName, final ThreadPool threadPool, final ConnectionFactory... connectionFactories) {
      // An empty acceptor or selector count becomes -1, which tells Jetty to pick its own default
      // count.
      final ServerConnector serverConnector = new ServerConnector(
            server, threadPool, scheduler, byteBufferPool, 
            this.acceptorCount.orElse(-1).intValue(), this.selectorCount.orElse(-1).intValue(), 
            connectionFactories);

      serverConnector.setPort(this.port);
      // A null host binds to all network interfaces.
      serverConnector.setHost((String)null);
      serverConnector.setInheritChannel(false);

      final int defaultOptions = ServerConstants.defaultOptions;
      int maxConnections;
      // The fallback accept-queue size is 200 on Windows and 128 elsewhere; the OS name is
      // lowercased first, so the check ignores case.
      if (System.getProperty("os.name", "").toLowerCase(Locale.US).contains("win")) {
         maxConnections = 200;
      }
      else {
         maxConnections = 128;
      }

      // The queue size comes from the system's somaxconn value when it can be read, otherwise from
      // the fallback. A Linux host reading 4096 gets 4096, while on Windows the file is missing
      // and 200 is used.
      final PrivilegedAction<Integer> privilegedAction = (PrivilegedAction<Integer>)new SomaxconnReader(maxConnections);
      serverConnector.setAcceptQueueSize(AccessController.<Integer>doPrivileged(privilegedAction));
      serverConnector.setReuseAddress(this.reuseAddress);
      // The idle timeout is in milliseconds, so the 30-second default becomes 30000.
      serverConnector.setIdleTimeout(this.idleTimeout.toMilliseconds());
      serverConnector.setName(beanName);
      return serverConnector;
   }

   public final ByteBufferPool createByteBufferPool() {
      // Each size is converted to bytes and narrowed to int, in the order the pool's constructor
      // takes them; the defaults give 64, 1024 and 65536.
      return (ByteBufferPool)new ArrayByteBufferPool(
            (int)this.bufferMinSize.toBytes(), 
            (int)this.bufferMaxSize.toBytes(), 
            (int)this.bufferQueueSize.toBytes());
   }
   
   @Override
   public final Connector newConnector(final Server server, final MetricRegistry registry, final String name, final ThreadPool threadPool) {
      final HttpConnectionFactory newHttpConnectionFactory = this.createHttpConnectionFactory(this.createHttpConfiguration());
      final ScheduledExecutorScheduler scheduler = new ScheduledExecutorScheduler();
      final ByteBufferPool byteBufferPool = this.createByteBufferPool();
      final ConnectionFactory[] emptyArray = new ConnectionFactory[1];
      
      // timer() gets or creates a timer under this name. The returned timer is not kept here, so
      // the call only makes sure the timer exists in the registry.
      registry.timer(this.connectionBeanName());
      // This one-element array, holding the wrapped HTTP factory, is the connector's only
      // connection factory.
      emptyArray[0] = new ConnectionFactoryWrapper((ConnectionFactory)newHttpConnectionFactory);
      return (Connector)this.createConnector(server, (Scheduler)scheduler, byteBufferPool, name, threadPool, emptyArray);
   }
   
   public final HttpConfiguration createHttpConfiguration() {
      final HttpConfiguration httpConfiguration = new HttpConfiguration();

      // Sizes are narrowed from long byte counts to int; for example, the 32 KiB output buffer
      // becomes 32768.
      httpConfiguration.setHeaderCacheSize((int)this.headerCacheSize.toBytes());
      httpConfiguration.setOutputBufferSize((int)this.outputBufferSize.toBytes());
      httpConfiguration.setRequestHeaderSize((int)this.requestHeaderSize.toBytes());
      httpConfiguration.setResponseHeaderSize((int)this.responseHeaderSize.toBytes());
      httpConfiguration.setSendDateHeader(this.sendDateHeader);
      // The server version is never sent, whatever the configuration says.
      httpConfiguration.setSendServerVersion(false);
      // A rate of 0 bytes, the default, leaves Jetty's minimum data rate check off.
      httpConfiguration.setMinResponseDataRate(this.minResponseDataRate.toBytes());
      httpConfiguration.setMinRequestDataRate(this.minRequestDataRate.toBytes());
      httpConfiguration.setRequestCookieCompliance(this.requestCookieCompliance);
      httpConfiguration.setResponseCookieCompliance(this.responseCookieCompliance);
      
      return httpConfiguration;
   }
   
   public final HttpConnectionFactory createHttpConnectionFactory(final HttpConfiguration httpConfiguration) {
      // HTTP compliance goes to the factory constructor rather than the configuration. The input
      // buffer, 8192 bytes by default, is set on the factory too.
      final HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory(httpConfiguration, this.httpCompliance);
      httpConnectionFactory.setInputBufferSize((int)this.inputBufferSize.toBytes());
      return httpConnectionFactory;
   }
   
   public final String connectionBeanName() {
      // MetricRegistry.name skips null parts and joins the rest with dots, so port 8080 gives
      // org.eclipse.jetty.server.HttpConnectionFactory.8080.connections.
      return MetricRegistry.name(HttpConnectionFactory.class.getName(),  new String[] { null, Integer.toString(this.port), "connections" });
   }
}
