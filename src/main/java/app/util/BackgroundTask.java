package app.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Work off the main thread: doInBackground runs on a worker thread, one task after the other in
 * the order they were started; onPostExecute, or onCancelled for a cancelled task, then runs on
 * the main thread, posted to its Looper.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "BackgroundTask");
            thread.setDaemon(true);
            return thread;
        }
    });

    private volatile boolean cancelled;
    private Future<?> future;

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    // No task publishes progress; the tasks declare the callback all the same.
    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * Runs on the main thread instead of onPostExecute once doInBackground of a cancelled task
     * has returned.
     */
    protected void onCancelled() {
    }

    public final synchronized void execute(final Params... params) {
        if (future != null) {
            throw new IllegalStateException("The task has been executed already");
        }
        future = EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    return;
                }
                final Result result;
                try {
                    result = doInBackground(params);
                } catch (RuntimeException e) {
                    Log.e("BackgroundTask", "doInBackground failed", e);
                    return;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            onCancelled();
                        } else {
                            onPostExecute(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * @return False when the task had been cancelled already.
     */
    public final synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (cancelled) {
            return false;
        }
        cancelled = true;
        if (future != null) {
            future.cancel(mayInterruptIfRunning);
        }
        return true;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
