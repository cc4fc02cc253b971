package core;

import java.util.Iterator;

/**
 * Iterator over int indices; callers read them with nextIndex() to skip boxing.
 */
public abstract class ProgressAsyncTask implements Iterator<Integer> {

    /**
     * Told once whether the feature it waited for is enabled.
     */
    public interface Callback {
        void onCompleted(boolean enabled);
    }

    public abstract int nextIndex();

    @Override
    public final Integer next() {
        return nextIndex();
    }
}
