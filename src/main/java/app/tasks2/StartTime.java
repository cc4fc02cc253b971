package app.tasks2;

// time in milliseconds that TaskHandleQuickClickOnSearchWord waits on
public final class StartTime {
    /**
     * The wait loop rereads this on every pass, so later writes extend the wait.
     */
    public long millis;
}
