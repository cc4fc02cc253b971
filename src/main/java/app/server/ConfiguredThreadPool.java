/*
 * Exposes QueuedThreadPool's four-argument constructor with @Name labels, so Jetty XML
 * configuration can pass maxThreads, minThreads, idleTimeout and queue by name.
 */
package app.server;

import java.util.concurrent.BlockingQueue;

import org.eclipse.jetty.util.annotation.Name;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public final class ConfiguredThreadPool extends QueuedThreadPool {
    public ConfiguredThreadPool(@Name("maxThreads") int maxThreads, @Name("minThreads") int minThreads, @Name("idleTimeout") int idleTimeout, @Name("queue") BlockingQueue<Runnable> queue) {
        super(maxThreads, minThreads, idleTimeout, queue);
    }
}
