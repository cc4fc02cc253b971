/*
 * Runs one Callable per subscription. subscribe hands the observer a Subscription, runs the call
 * on subscribeExecutor or inline, and sends the value as onNext then onComplete, or the thrown
 * error as onError, through deliver, which uses observeExecutor or runs inline. The executors are
 * plain mutable fields set by subscribeOn and observeOn, so they take effect only if set before
 * subscribe. Disposing stops a call that has not started and stops delivery, but does not stop a
 * call already running.
 */
package reactive;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import disposables.RxDisposable;
import observers.RxObserver;

/**
 * Runs a Callable once on the subscribe executor and delivers its value (or its failure) to the
 * observer on the observe executor. Without executors, both run on the subscribing thread.
 */
public final class ObservableSource<T> {
    public final Callable<T> callable;
    public Executor subscribeExecutor;
    public Executor observeExecutor;

    public ObservableSource(Callable<T> callable) {
        this.callable = callable;
    }

    public ObservableSource<T> subscribeOn(Executor executor) {
        this.subscribeExecutor = executor;
        return this;
    }

    public ObservableSource<T> observeOn(Executor executor) {
        this.observeExecutor = executor;
        return this;
    }

    public RxDisposable subscribe(final RxObserver observer) {
        final Subscription subscription = new Subscription();
        // Called before any work so the observer can dispose before the call starts; with no
        // executors, the whole result is delivered before subscribe returns.
        observer.onSubscribe(subscription);
        Runnable work = () -> {
            if (subscription.isDisposed()) {
                return;
            }
            try {
                final T value = callable.call();
                deliver(subscription, () -> {
                    observer.onNext(value);
                    observer.onComplete();
                });
            } catch (final Throwable error) {
                deliver(subscription, () -> observer.onError(error));
            }
        };
        if (subscribeExecutor != null) {
            subscribeExecutor.execute(work);
        } else {
            work.run();
        }
        return subscription;
    }

    private void deliver(final Subscription subscription, final Runnable delivery) {
        // Disposal is checked again at delivery time, because dispose may come while the call runs
        // or while the delivery waits on the observe executor.
        Runnable guarded = () -> {
            if (!subscription.isDisposed()) {
                delivery.run();
            }
        };
        if (observeExecutor != null) {
            observeExecutor.execute(guarded);
        } else {
            guarded.run();
        }
    }

    static final class Subscription implements RxDisposable {
        /**
         * AtomicBoolean makes a dispose on one thread visible to the checks run on the executor
         * threads.
         */
        private final AtomicBoolean disposed = new AtomicBoolean();

        @Override
        public void dispose() {
            disposed.set(true);
        }

        @Override
        public boolean isDisposed() {
            return disposed.get();
        }
    }
}
