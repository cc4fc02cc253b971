package logging;

/**
 * Receives log lines written by a component, one line per call.
 */
public interface LogListener {
    void onLog(String line);
}
