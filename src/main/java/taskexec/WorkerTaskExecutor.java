package taskexec;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Task executor whose mainThreadExecutor posts to the Android main thread.
 */
public class WorkerTaskExecutor implements TaskExecutor {
    public final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public final Executor mainThreadExecutor = mainThreadHandler::post;
}
