package rx;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import disposables.RxDisposable;
import observers.RxObserver;
import reactive.ObservableSource;

/**
 * A Callable run on one executor with its result delivered to an observer on another.
 */
public final class BackgroundCall<T> {
    public final ObservableSource<T> source;

    public BackgroundCall(Callable<T> callable) {
        this.source = new ObservableSource<>(callable);
    }

    public BackgroundCall<T> runOn(Executor executor) {
        source.subscribeOn(executor);
        return this;
    }

    public BackgroundCall<T> deliverOn(Executor executor) {
        source.observeOn(executor);
        return this;
    }

    public RxDisposable start(RxObserver observer) {
        return source.subscribe(observer);
    }
}
