/*
 * Runs the preparation phase before SyncController's transfer and reports it as one
 * MESSAGE_TYPE_RUN message, with arg1 0 or an error code, to the handler given to start. start
 * launches a service check. Replies arrive at TaskHandler on the main thread. There, a successful
 * 254 starts ServiceLauncher, a successful 280 checks the shared state and may launch
 * BackupLauncher, and a successful 218 finishes. Any failure ends the run. Progress is kept in a
 * static holder shared by all instances, which cancel resets.
 */
package app.backup.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.storage.model.KeyValue;

public class TaskRunner {

    /**
     * Because the holder is static, a new TaskRunner().cancel() from SyncController.sendError also
     * resets the state seen by a runner in progress.
     */
    private static TaskStateHolder state =
        new TaskStateHolder();

    private final TaskHandler responseHandler = new TaskHandler();

    private Handler handler;
    private Context context;
    private int serviceId;
    private KeyValue params;

    /**
     * Marks the shared state succeeded and then reports arg1 0 with serviceId as arg2.
     */
    private void finishStep() {
        state.setSucceeded();
        Message message = Message.obtain(null, MESSAGE_TYPE_RUN,
                0, serviceId);
        handler.sendMessage(message);
    }

    private void failStep(int errorCode) {
        state.setFailed();
        Message message = Message.obtain(null, MESSAGE_TYPE_RUN, errorCode,
                serviceId);
        handler.sendMessage(message);
    }

    private void startUploadTask() {
        new ServiceLauncher()
            .start(context, serviceId, responseHandler);
    }

    /**
     * When the state cannot start, a succeeded state reports success without launching again and
     * any other state reports -42. Otherwise the state is marked running before BackupLauncher
     * starts for the app key.
     */
    private void runNextStep() {

        if (!state.canStart()) {

            if (state.isSucceeded()) {
                finishStep();
            } else {
                failStep(-42);
            }

        } else {
            state.setRunning();
            new BackupLauncher()
                    .start(context, params.getKey(), serviceId,
                            responseHandler);
        }
    }

    private void startPrecheck() {
        new ServiceCheckLauncher()
                .start(context, responseHandler, serviceId);
    }

    /**
     * SyncController's TimerHandler accepts only this what as a run result.
     */
    public final static int MESSAGE_TYPE_RUN = 10000;

    public synchronized boolean isRunning() {
        return state.isRunning();
    }

    public int cancel() {
        state.reset();
        return 0;
    }

    public void start(Context context,
            int serviceId,
            KeyValue params,
            Handler handler) {

        this.context = context;
        this.serviceId = serviceId;
        this.handler = handler;
        this.params = params;

        startPrecheck();
    }

    private class TaskHandler extends Handler {

        public TaskHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

            case 254:
                if (msg.arg1 == 0) {
                    startUploadTask();
                    return;
                }

                break;

            case 280:
                if (msg.arg1 == 0) {
                    runNextStep();
                    return;
                }

                break;

            case 218:
                if (msg.arg1 == 0) {
                    finishStep();
                    return;
                }

                break;

            default:
                break;
            }

            // Reached by a failing reply or by an unmatched what, and the reply's arg1 is passed
            // on as the error code.
            failStep(msg.arg1);
        }
    }
}
