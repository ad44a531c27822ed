package app.webview.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.analytics.base.AnalyticsApplication;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * This is a simplest implementation for background task execution, which enables
 * simple background operation. Results are delivered on the main thread.
 */
public abstract class BackgroundTask<Params, Result> {

    private ExecutorService executor;
    private Future future;
    private Status status;

    /**
     * This enumeration defines possible statuses of the task.
     */
    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    /**
     * Creates the task object and obtains the executor service.
     * @param context instance of the valid context.
     */
    public BackgroundTask(Context context) {
        status = Status.PENDING;
        // The context must be the application object itself. Passing an Activity or any other
        // context throws ClassCastException.
        executor = ((AnalyticsApplication) context).getExecutor();
    }

    /**
     * This method performs the background task, so it should contain
     * code, which is run on the background thread.
     *
     * @param params An array of arguments, which will be used by the task.
     * @return result of the background task on the background thread.
     */
    protected abstract Result doInBackground(Params... params);

    /**
     * This method is executed after task execution, on the UI thread.
     * It should contain code, which handles the task results on the UI thread.
     *
     * @param result result of the task execution.
     */
    protected void onPostExecute(Result result) {

    }

    /**
     * This method is executed on the UI thread when the task was
     * cancelled.
     *
     * @param result the result returned by task if any.
     */
    protected void onCancelled(Result result) {

    }

    /**
     * This method submits the task logic and returns the task instance.
     * The task logic is executed by the {@code doInBackground} method.
     *
     * @param params An array of arguments given to the execution method
     * @return this task instance.
     */
    public BackgroundTask<Params, Result> execute(Params... params) {
        // Each call submits another run and replaces the stored future, so cancel and isCancelled
        // only see the most recent run.
        future = executor.submit(new TaskWorker(this, params));
        return this;
    }

    /**
     * This method tries to cancel the task execution.
     *
     * @param interrupt pass {@code true} if the task should be interrupted.
     * Otherwise, the running task can finish the execution.
     * @return {@code true} if it was able to request task cancellation, or
     * {@code false} if the task was not started or could not be cancelled.
     */
    public final boolean cancel(boolean interrupt) {
        // Returns false before execute, because no future exists yet.
        if (future == null) {
            return false;
        } else {
            return future.cancel(interrupt);
        }
    }

    /**
     * This method verifies if the task is cancelled, or not.
     *
     * @return {@code true} if the task was cancelled, or {@code false}
     * if it was not started or not cancelled.
     */
    public final boolean isCancelled() {
        if (future == null) {
            return false;
        } else {
            return future.isCancelled();
        }
    }

    /**
     * This is an internal class, which performs the proper execution of the
     * background task logic.
     */
    class TaskWorker implements Runnable {

        final BackgroundTask<Params, Result> task;
        final Params[] params;
        Result result;

        /**
         * Creates new runner object bound with the proper task object.
         *
         * @param task a task, which run performs method.
         * @param params an array of arguments for the task.
         */
        TaskWorker(BackgroundTask<Params, Result> task,
                        Params[] params) {
            this.task = task;
            this.params = params;
        }

        @Override
        public void run() {
            // If the task is cancelled before the executor starts this worker, run never executes,
            // so neither callback fires and status stays PENDING. An exception other than
            // CancellationException from doInBackground posts no callback. Status still ends as
            // FINISHED.
            try {
                task.status = Status.RUNNING;
                result = task.doInBackground(params);
                // A cancel that arrives while doInBackground is running is only noticed here. The
                // finished result then goes to onCancelled instead of onPostExecute.
                if (task.isCancelled()) {
                    throw new CancellationException();
                }
                // The main-looper handler delivers callbacks on the UI thread, whatever thread the
                // executor uses.
                new Handler(Looper.getMainLooper())
                        .post(new ResultNotifier());
                // A cancel that arrives after the result was posted also posts CancelledNotifier,
                // so both callbacks can run, in that order.
                if (task.isCancelled()) {
                    throw new CancellationException();
                }
            } catch (CancellationException e) {
                new Handler(Looper.getMainLooper())
                        .post(new CancelledNotifier());
            } finally {
                task.status = Status.FINISHED;
            }

        }

        /**
         * Notifies, that the task was completed.
         */
        class ResultNotifier implements Runnable {
            @Override
            public void run() {
                task.onPostExecute(result);
            }
        }

        /**
         * Notifies that the task has been aborted.
         */
        class CancelledNotifier implements Runnable {
            @Override
            public void run() {
                // Receives whatever doInBackground returned, or null if doInBackground itself
                // threw CancellationException.
                task.onCancelled(result);
            }
        }
    }
}
