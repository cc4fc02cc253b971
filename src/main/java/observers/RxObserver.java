package observers;

import disposables.RxDisposable;

/**
 * Receives the result of a background call: onSubscribe first, then onNext with the value and
 * onComplete, or onError instead of both.
 */
public interface RxObserver {
    void onSubscribe(RxDisposable disposable);

    void onNext(Object value);

    void onError(Throwable error);

    void onComplete();
}
