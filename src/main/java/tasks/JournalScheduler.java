package tasks;

import java.util.Timer;

/**
 * Holds the journal timer and its task, so the journal tracker service can stop the timer that an
 * earlier start left running.
 */
public final class JournalScheduler {
    public static final JournalScheduler INSTANCE = new JournalScheduler();

    public Timer timer;
    public JournalTask task;

    public static JournalScheduler getInstance() {
        return INSTANCE;
    }
}
