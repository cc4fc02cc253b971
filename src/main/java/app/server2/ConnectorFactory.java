package app.server2;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import k4.n_2;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.thread.ThreadPool;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
public interface ConnectorFactory extends l8.c_2 {
   Connector newConnector(final Server server, final n_2 registry, final String value, final ThreadPool threadPool);
}
