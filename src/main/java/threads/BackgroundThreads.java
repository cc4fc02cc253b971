package threads;

import java.util.concurrent.Executor;

import schedulers.IoScheduler;

/**
 * Executor for background calls; the shared IO pool.
 */
public final class BackgroundThreads {
    public static final Executor SCHEDULER = IoScheduler.INSTANCE;
}
