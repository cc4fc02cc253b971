package download;

import disposables.RxDisposable;
import events2.Event3;
import observers.RxObserver;

/**
 * Signals that a download or a background confirmation has finished. As an event it carries no
 * payload; as an observer it ignores the result it is given.
 */
public final class DownloadCompletedEvent implements Event3, RxObserver {

    @Override
    public void onSubscribe(RxDisposable disposable) {
    }

    @Override
    public void onNext(Object value) {
    }

    @Override
    public void onError(Throwable error) {
    }

    @Override
    public void onComplete() {
    }
}
