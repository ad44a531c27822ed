/*
 * Validates request arguments, reuses or replaces the shared key/value parameters, and assigns a
 * positive request id. It registers a ResultHandler on the main looper and hands the work to
 * SequenceController for JSON requests or SyncController for legacy restores. Results are sent to
 * that handler, which unregisters the request and passes a copy of the message to the caller's
 * handler. checkAvailability clears storage only when no task is running.
 */
package app.sdk.api.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.backup.BackupStorage;
import app.backup.sync.SequenceController;
import app.backup.sync.SyncController;
import app.backup.sync.TaskRunner;
import app.storage.model.KeyValue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RequestDispatcher {
    // Created by a request and shared by later ones with the same type and key
    private static KeyValue currentParams;
    public static String cachedKey;

    /**
     * Returns -1 for a null argument or a type outside 1 to 5, and otherwise a request id of 1 or
     * more. It is synchronized on the class together with startLegacyRequest, so id generation and
     * currentParams updates do not interleave.
     */
    public synchronized static int startRequest(Context context, String appId, String backupKey, int infoType, boolean restoreType, JSONObject json,
            Handler handler) {
        // 各必須引数チェック
        if (!allNonNull(context, appId, backupKey, json, handler)) {
            return -1;
        }
        if (!isValidType(infoType)) {
            return -1;
        }
        KeyValue param = getOrCreateParams(appId, backupKey);

        int requestId = RequestIdGenerator.getInstance().nextId();
        // Registered before the controller starts, so a result posted by the request finds its
        // handler.
        ResultHandler resultHandler = new ResultHandler(requestId, handler);
        CallbackRegistry.getInstance().register(requestId, resultHandler);

        SequenceController sequenceController = new SequenceController();
        sequenceController.startWithJson(context, infoType, restoreType, json, requestId, param, resultHandler);
        return requestId;
    }

    /*
     * 一部引数のnullチェック
     */
    private static boolean allNonNull(Object... objs) {
        for (Object obj : objs) {
            if (obj == null)
                return false;
        }
        return true;
    }

    /*
     * 引数のinfoTypeが既定範囲かチェック
     */
    private static boolean isValidType(int infoType) {
        // Accepted types are 1 through 5 inclusive.
        return infoType >= 1 && infoType <= 5;
    }

    /*
     * 事前チェック API
     */
    public static int checkAvailability(Context context) {
        // Returns 0 on success, -1 for a null context, -2 when deleteStorage returns -1, and -42
        // while a task is running.
        int ret = 0;
        if (!allNonNull(context))
            return -1;

        if (!new TaskRunner().isRunning()) {
            new TaskRunner().cancel();
            if (BackupStorage.deleteStorage(context) == -1)
                ret = -2;
        } else
            ret = -42;
        return ret;
    }

    public synchronized static int startLegacyRequest(Context context, String appId, String backupKey, int infoType, Handler handler) {
        // 各必須引数チェック
        if (!allNonNull(context, appId, backupKey, handler)) {
            return -1;
        }
        if (!isValidType(infoType)) {
            return -1;
        }
        KeyValue param = getOrCreateParams(appId, backupKey);
        // 非同期処理、Handlerが存在しているとき結果を通知をする
        int requestId = RequestIdGenerator.getInstance().nextId();
        ResultHandler resultHandler = new ResultHandler(requestId, handler);
        CallbackRegistry.getInstance().register(requestId, resultHandler);
        SyncController restoreController = new SyncController();
        restoreController.startRestore(context, infoType, requestId, param, resultHandler);
        return requestId;
    }

    /*
     * create key value
     */
    private static KeyValue getOrCreateParams(String newKey, String newValue) {
        // Called with ("a","k") twice, the same object is reused. Called with ("a","k2"), it is
        // replaced and cachedKey becomes "k2", the value and not the app id.
        if (currentParams == null || !newKey.equals(currentParams.getKey()) || !newValue.equals(currentParams.getValue())) {
            currentParams = new KeyValue(newKey, newValue);
            cachedKey = currentParams.getValue();
        }
        return currentParams;
    }

    // ~ Inner classes
    /*
     * 非同期処理のハンドラ
     */
    private static class ResultHandler extends Handler {
        private Handler callback;
        private final int requestId;

        public ResultHandler(int requestId, Handler callback) {
            // Uses the main looper, so handleMessage runs on the main thread whichever thread
            // posts the result.
            super(Looper.getMainLooper());
            this.requestId = requestId;
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message message) {
            CallbackRegistry.getInstance().unregister(requestId);
            // Sends a copy made by Message.obtain, because the looper recycles the message it is
            // dispatching once handleMessage returns.
            if (callback != null) {
                // Pass result to the caller
                callback.sendMessage(Message.obtain(message));
            }
        }
    }

    /**
     * Backed by a plain HashMap; unregister runs on the main thread while register runs in the
     * synchronized start methods, so both lock the registry.
     */
    private static class CallbackRegistry {
        private static final CallbackRegistry instance = new CallbackRegistry();
        /**
         * A plain HashMap, so it is read and changed only through the synchronized register and
         * unregister methods.
         */
        private final Map<Integer, ResultHandler> callbacks = new HashMap<Integer, ResultHandler>();

        public static CallbackRegistry getInstance() {
            return instance;
        }

        public synchronized void register(int requestId, ResultHandler resultHandler) {
            callbacks.put(requestId, resultHandler);
        }

        public synchronized void unregister(int requestId) {
            callbacks.remove(requestId);
        }
    }

    private static class RequestIdGenerator {
        private static final RequestIdGenerator instance = new RequestIdGenerator();
        private int counter = 0;

        public static RequestIdGenerator getInstance() {
            return instance;
        }

        public int nextId() {
            // Wraps before overflow. When counter equals Integer.MAX_VALUE it resets to 0, and the
            // next id returned is 1, so ids are never 0 or negative.
            if (counter == Integer.MAX_VALUE)
                counter = 0;
            return ++counter;
        }
    }
}
