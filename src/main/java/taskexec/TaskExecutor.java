package taskexec;

/**
 * Runs the work of the trackers.
 */
public interface TaskExecutor {
}
