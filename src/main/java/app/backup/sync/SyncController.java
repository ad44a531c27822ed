/*
 * Runs one sync (type 101) or restore (type 102) sequence and reports its end as one Message to
 * the caller's Handler. That message's what comes from ResultCodes.toSequenceCode, and its arg1 is
 * 0 or a normalized error code. TaskRunner runs first. Its success makes requestNext ask
 * TransferManager to list entries for the app key. ResponseHandler gathers the listing (221),
 * downloads the entry whose path matches getFileName (202), and then either hands it to
 * CacheWorker with the source's parent folder (sync) or parses it as JSON (restore). Messages with
 * no case here go to MessageDispatcher, whose retry restarts the whole sequence.
 */
package app.backup.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.cache.task.CacheWorker;
import app.logging.Logger;
import app.storage.model.KeyValue;
import app.storage.model.StorageData;
import app.device.TransferManager;

public class SyncController {

    private Context context;
    private int serviceId;
    private Handler callbackHandler;
    private int infoType;
    private String sourcePath;
    private KeyValue params;
    private MessageDispatcher dispatcher;
    private final ResponseHandler responseHandler = new ResponseHandler();
    private final TimerHandler timerHandler = new TimerHandler();
    /**
     * Gathers the batches of 221 messages with a positive status until a zero status ends the
     * listing, then is searched and cleared.
     */
    private final ArrayList<StorageData> pendingFiles = new ArrayList<StorageData>();

    /**
     * Stays 0 until a start method runs; getDirectory and getFileName throw for anything but 101
     * and 102.
     */
    private int sequenceType = 0;

    /**
     * A null context, handler or source returns -1 before any field is set. Otherwise it returns 0
     * at once, and the outcome arrives later through the handler. keyValue is not checked here,
     * though later steps call its getKey.
     */
    public int startSync(Context context,
            int infoType,
            String source,
            int serviceId,
            KeyValue keyValue,
            Handler handler) {

        if (context == null) {
            return -1;
        }

        if (handler == null) {
            return -1;
        }

        if (source == null) {
            return -1;
        }

        this.sequenceType = 101;
        this.context = context;
        this.serviceId = serviceId;
        this.callbackHandler = handler;
        this.infoType = infoType;
        this.sourcePath = source;
        this.params = keyValue;

        // onRetry calls this method again with the stored fields, so each retry gets a new
        // dispatcher and a new TaskRunner.
        dispatcher = new MessageDispatcher(context, serviceId);

        startTask();

        return 0;
    }

    /**
     * Restore takes no source path, and sourcePath keeps whatever an earlier sync stored.
     */
    public int startRestore(Context context,
            int infoType,
            int serviceId,
            KeyValue keyValue,
            Handler handler) {

        if (context == null) {
            return -1;
        }

        if (handler == null) {
            return -1;
        }

        this.sequenceType = 102;
        this.context = context;
        this.serviceId = serviceId;
        this.callbackHandler = handler;
        this.infoType = infoType;
        this.params = keyValue;

        dispatcher = new MessageDispatcher(context, serviceId);

        startTask();

        return 0;
    }

    private void startTask() {
        // Each start uses a new TaskRunner, but TaskRunner's state is static and shared by every
        // instance.
        new TaskRunner().start(context, serviceId, params, timerHandler);
    }

    private Object runService(Context context,
            Handler handler,
            int serviceId,
            int serviceType,
            StorageData[] list,
            boolean requestOverwrite) {

        Object token = TransferManager.startDownloadList(context, handler,
                serviceId, serviceType, list, requestOverwrite);

        // A null token is reported to the caller as -1, as SequenceController does.
        if (token == null) {
            Logger.logWarning("Service run error.");
            sendError(-1);
            return null;
        }

        return token;
    }

    private Object runSequence(Context context,
            Handler handler,
            int serviceId,
            int serviceType,
            boolean refAppListIsParam,
            StorageData refKeyData,
            int checkPoint) {

        // Both callers' results are ignored, and a failed start has already been reported through
        // sendError.
        Object token =
            TransferManager.startModifyEntity(context, handler, serviceId,
                    serviceType, refAppListIsParam, refKeyData, checkPoint);

        if (token == null) {
            Logger.logWarning("Service run error.");
            sendError(-1);
            return null;
        }

        return token;
    }

    /**
     * For info type 2, sync gives "002" and restore gives "PARAMETERS".
     */
    private String getDirectory() {

        String dirPath = null;

        switch (sequenceType) {

        case 101:
            dirPath = PathResolver.getInfoFolder(infoType);
            break;

        case 102:
            dirPath = PathResolver.getParamsFolder();
            break;

        default:
            throw new IllegalStateException("illegal sequence type.");
        }

        return dirPath;
    }

    /**
     * For info type 2 with source "/a/b.json", sync gives "002/b.json" and restore gives
     * "PARAMETERS/002.json". This value is matched against each listed entry's slot 1 path.
     */
    private String getFileName() {

        String fileName = null;

        switch (sequenceType) {

        case 101:
            fileName = PathResolver.getInfoFilePath(infoType, sourcePath);
            break;

        case 102:
            fileName = PathResolver.getParamsFilePath(infoType);
            break;

        default:
            throw new IllegalStateException("illegal sequence type.");
        }

        return fileName;
    }

    // Only restore sequences read the downloaded parameters file as JSON.
    private JSONObject readJson(StorageData storageData) {

        switch (sequenceType) {

        case 102:
            break;

        default:
            return null;
        }

        // Slot 4 of the downloaded item holds its local cache path.
        String cachePath = storageData.getPath(4);
        InputStream in = null;

        JSONObject json = null;

        try {
            in = new FileInputStream(cachePath);
            // available() is taken as the whole file size; parse or IO errors leave json null, and
            // the stream is not closed if read throws. The caller reports a null json as -2.
            int size = in.available();
            byte buffer[] = new byte[size];
            in.read(buffer);
            in.close();
            String jsonStr = new String(buffer);
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {

        } catch (IOException e) {

        }

        return json;
    }

    /**
     * Returns the worker, or null when the move did not start.
     */
    private Object runMoveFiles(final Context context,
            Handler handler,
            int serviceId,
            StorageData[] files,
            StorageData storageData) {

        CacheWorker worker = new CacheWorker();

        if (!worker.startMoveFiles(
                handler, serviceId, files, storageData)) {
            Logger.logWarning("Service run error.");
            // A move that did not start is reported to the caller as -1.
            sendError(-1);
            worker = null;
        }

        return worker;
    }

    private void sendResult(JSONObject json) {

        int requestType = ResultCodes.toSequenceCode(sequenceType);
        int resultCode = 0;

        // arg1 0 marks success and arg2 carries serviceId. json is null for sync, whose success
        // comes from the 103 case.
        Message message = Message.obtain(null, requestType, resultCode,
                serviceId, json);

        callbackHandler.sendMessage(message);
    }

    private void sendError(int errorCode) {

        // These codes reset the shared task state and are reported as -403.
        if (errorCode == -403 || errorCode == -40) {
            new TaskRunner().cancel();
            errorCode = -403;
        }

        // For example, -2400 is reported as -33 and also broadcast with the raw -2400. A -40 has
        // already become -403 above, which is kept as is and not broadcast.
        int resultCode = ResultCodes.normalizeErrorCode(errorCode);
        int requestType = ResultCodes.toSequenceCode(sequenceType);
        Message message = Message.obtain(null, requestType, resultCode,
                serviceId);

        if (resultCode == -33) {
            BackupBroadcaster.sendCommonError(
                    context, errorCode);
        }

        callbackHandler.sendMessage(message);
    }

    private void requestNext() {

        // Asks for the entry keyed by the app code in this sequence's directory, with
        // Integer.MAX_VALUE as the check point; replies come to responseHandler.
        String dirPath = getDirectory();
        // createSingleRequest returns null for an invalid key; the transfer service then starts
        // nothing, and runSequence reports -1.
        String appCode = params.getKey();
        StorageData request = RequestFactory.createSingleRequest(dirPath,
                appCode);
        runSequence(context, responseHandler, serviceId,
                1, true,
                request, Integer.MAX_VALUE);
    }

    private class ResponseHandler extends Handler {

        public ResponseHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

            // A positive status is one more batch, so the handler keeps waiting. A negative status
            // fails, with -452 reported as -404. Zero ends the listing, and the search below runs.
            case 221:
                int statusCode = msg.arg1;

                if (0 < statusCode) {
                    StorageData[] storageDataList = (StorageData[]) msg.obj;

                    for (StorageData storageData : storageDataList) {
                        pendingFiles.add(storageData);
                    }

                    return;

                } else if (0 != statusCode) {

                    if (statusCode == -452) {
                        msg.arg1 = -404;
                    }

                    sendError(msg.arg1);
                    return;
                }

                StorageData result = null;

                for (StorageData storageData : pendingFiles) {
                    String dest = storageData.getPath(1);
                    String cache = getFileName();

                    if (dest == null || cache == null || !dest.equals(cache)) {
                        continue;
                    }

                    result = storageData;
                    break;
                }

                // Cleared whether or not a match was found, so a later listing starts empty.
                pendingFiles.clear();

                if (result != null) {
                    int serviceType = 4;
                    StorageData[] storageData = new StorageData[1];
                    storageData[0] = result;

                    // Downloads only the matching entry, with overwrite requested; its progress
                    // and result return as 202.
                    runService(context, responseHandler,
                            serviceId, serviceType, storageData, true);
                    return;
                }

                // No listed entry matched the expected path, and -404 is passed to the caller
                // unchanged.
                sendError(-404);
                return;

            case 202:

                // A positive value, -4 or -3 is treated as an intermediate state and ignored.
                if (msg.arg1 > 0
                        || msg.arg1 == -4
                        || msg.arg1 == -3) {
                    return;
                }

                if (msg.arg1 == 0
                        && sequenceType == 101) {

                    StorageData keyData = (StorageData) msg.obj;
                    StorageData[] files = new StorageData[1];
                    files[0] = keyData;
                    // File.getParent returns null for a path with no parent, and createPathRequest
                    // then logs and returns null.
                    String parent = new File(sourcePath).getParent();
                    runMoveFiles(context,
                            responseHandler,
                            serviceId,
                            files,
                            RequestFactory.createPathRequest(parent, false));

                } else {

                    // The restore success path: the parameters JSON becomes the result object.
                    if (msg.arg1 == 0) {
                        StorageData keyData = (StorageData) msg.obj;
                        JSONObject json = readJson(keyData);
                        if (json == null) {
                            sendError(-2);
                            return;
                        }
                        sendResult(json);
                        return;
                    }

                    if (msg.arg1 == -452) {
                        msg.arg1 = -404;
                    }

                    sendError(msg.arg1);
                }

                return;

            case 103:

                // arg1 0 ends the sequence with success and no JSON; other values are normalized
                // as errors.
                if (0 == msg.arg1) {
                    sendResult(null);
                    return;
                }

                sendError(msg.arg1);
                return;

            default:
                break;
            }

            // All other whats, including replies to IdManagerHelper calls made by the dispatcher,
            // are resolved there. onRetry restarts the stored sequence, and onFailure reports the
            // given code.
            dispatcher.dispatch(msg, new MessageDispatcher.Listener() {

                @Override
                public void onRetry() {

                    switch (sequenceType) {

                    case 101:
                        startSync(context, infoType, sourcePath,
                                serviceId, params, callbackHandler);
                        break;

                    case 102:
                        startRestore(context, infoType, serviceId,
                                params, callbackHandler);
                        break;

                    default:
                        break;
                    }
                }

                @Override
                public void onFailure(int sequenceCode, int resultCode) {
                    sendError(resultCode);
                }
            });
        }
    }

    /**
     * Receives TaskRunner's result. A MESSAGE_TYPE_RUN message with arg1 0 moves on to
     * requestNext; any other what, or a nonzero arg1, is reported as an error.
     */
    private class TimerHandler extends Handler {

        public TimerHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {

            if (msg.what != TaskRunner.MESSAGE_TYPE_RUN) {
                sendError(msg.arg1);
                return;

            } else if (msg.arg1 == 0) {
                requestNext();
                return;
            }

            sendError(msg.arg1);
        }
    }
}
