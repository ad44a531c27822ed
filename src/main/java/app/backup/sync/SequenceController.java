/*
 * Keeps one backup request's inputs in fields, starts the shared service setup through TaskRunner,
 * and lets ResponseHandler carry the rest on the main looper. A reply with arg1 0 and type
 * MESSAGE_TYPE_RUN leads to upload. Any other reply with arg1 0 is taken as the upload's end and
 * becomes the result. Any nonzero arg1 becomes an error. startWithJson must run first, since the
 * handler reads the fields it sets.
 */
package app.backup.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

import app.device.CloudSetChecker;
import app.device.TransferManager;
import app.logging.Logger;
import app.storage.model.KeyValue;
import app.storage.model.StorageData;
import app.storage.model.UploadQueueData;

/**
 * Runs a backup sequence, the twin of SyncController: the service setup, then the JSON written
 * to the backup folder and uploaded as PARAMETERS/00N.json. Posts exactly one result or error
 * message (255) to the caller's handler.
 */
public class SequenceController {

    /**
     * Set by startWithJson and read later on the main looper by ResponseHandler, upload and
     * sendError; a second start on the same instance overwrites them.
     */
    private Context context;
    private int infoType;
    private boolean restoreType;
    private JSONObject json;
    private int serviceId;
    private KeyValue params;
    private Handler callbackHandler;
    /**
     * Receives both TaskRunner's setup replies and TransferManager's upload replies, so
     * handleMessage's checks decide which stage a message ends.
     */
    private final ResponseHandler responseHandler = new ResponseHandler();

    /**
     * With restoreType the CloudSet app is told of the new backup, so that it offers it for
     * restore.
     */
    public int startWithJson(Context context,
            int infoType,
            boolean restoreType,
            JSONObject json,
            int serviceId,
            KeyValue keyValue,
            Handler handler) {

        this.context = context;
        this.infoType = infoType;
        this.restoreType = restoreType;
        this.json = json;
        this.serviceId = serviceId;
        this.params = keyValue;
        this.callbackHandler = handler;

        new TaskRunner().start(context, serviceId, keyValue, responseHandler);
        // Returns 0 at once; setup and upload failures reach the caller only through
        // callbackHandler.
        return 0;
    }

    private void upload() {
        File file = new File(PathResolver.getCacheFilePath(infoType));
        // The mkdirs result is not checked, so a folder that cannot be made shows up as the
        // IOException caught below.
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // The finally closes the stream even when the write throws, and a close failure is
                // caught as well.
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.logException("Write error.", e);
            // A write failure is reported as -2, and the upload is never started.
            sendError(-2);
            return;
        }

        // The owner code is the caller's KeyValue key; PathResolver derives both the local and the
        // remote path from infoType.
        UploadQueueData data = new UploadQueueData(params.getKey(), file.getPath(),
                PathResolver.getParamsFilePath(infoType));
        // A null return means the upload was not started and is reported as -1; otherwise its
        // reply comes back to responseHandler.
        if (TransferManager.startUpload(context, responseHandler, serviceId, data) == null) {
            Logger.logWarning("Service run error.");
            sendError(-1);
        }
    }

    private void sendResult() {
        callbackHandler.sendMessage(Message.obtain(null, ResultCodes.toSequenceCode(2), 0, serviceId));
    }

    /**
     * Reported as in SyncController: -403 and -40 also reset the service setup.
     */
    private void sendError(int errorCode) {
        // For example, -40 cancels the setup and is then handled exactly like -403, so both codes
        // normalize the same way.
        if (errorCode == -403 || errorCode == -40) {
            new TaskRunner().cancel();
            errorCode = -403;
        }
        int resultCode = ResultCodes.normalizeErrorCode(errorCode);
        // Only a code normalized to -33 is also broadcast, and the broadcast carries the raw code,
        // not the normalized one.
        if (resultCode == -33) {
            BackupBroadcaster.sendCommonError(context, errorCode);
        }
        callbackHandler.sendMessage(Message.obtain(null, ResultCodes.toSequenceCode(2), resultCode, serviceId));
    }

    private class ResponseHandler extends Handler {

        public ResponseHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {

            // A nonzero arg1 from either stage ends the sequence as an error before the type
            // checks.
            if (msg.arg1 != 0) {
                sendError(msg.arg1);
                return;
            }

            if (msg.what == TaskRunner.MESSAGE_TYPE_RUN) {
                upload();
                return;
            }

            // Here msg.obj must be the uploaded StorageData; its getModifiedTime(1) goes into the
            // history update.
            if (restoreType && CloudSetChecker.isCloudSetInstalled(context)) {
                BackupBroadcaster.sendHistoryUpdate(context, params.getKey(),
                        ((StorageData) msg.obj).getModifiedTime(1));
            }
            sendResult();
        }
    }
}
