/*
 * Declares a Jersey provider that is registered both as an application event listener and as a
 * model processor; constructing it creates four concurrent hash maps.
 */
package app.util2;

import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.server.model.ModelProcessor;
import org.glassfish.jersey.server.monitoring.ApplicationEventListener;

@Provider
public final class ModelEventListener implements ApplicationEventListener, ModelProcessor {
    public ModelEventListener() {
        new ConcurrentHashMap<>();
        new ConcurrentHashMap<>();
        new ConcurrentHashMap<>();
        new ConcurrentHashMap<>();
    }
}
