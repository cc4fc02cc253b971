/*
 * Defines how a Jetty connector is built for a server, metric registry, name and thread pool.
 * Jackson picks the implementation from the configuration's "type" property, and Discoverable lets
 * Dropwizard find the implementations.
 */
package app.server2;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import com.codahale.metrics.MetricRegistry;

import io.dropwizard.jackson.Discoverable;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.thread.ThreadPool;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
public interface ConnectorFactory extends Discoverable {
   Connector newConnector(final Server server, final MetricRegistry registry, final String value, final ThreadPool threadPool);
}
