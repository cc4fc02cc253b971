package metrics;

/**
 * One timed request: the registered timer and the time (System.nanoTime) the request started.
 */
public final class RequestTimer {
    public final Timer timer;
    public final long startTime;

    public RequestTimer(Timer timer) {
        this.timer = timer;
        this.startTime = System.nanoTime();
    }

    /**
     * Open measurement; stop() adds the time since its start to the timer.
     */
    public static final class Scope {
        public final RequestTimer requestTimer;
        public final long start;

        public Scope(RequestTimer requestTimer, long start) {
            this.requestTimer = requestTimer;
            this.start = start;
        }

        public long stop() {
            long elapsed = System.nanoTime() - start;
            requestTimer.timer.update(elapsed);
            return elapsed;
        }
    }
}
