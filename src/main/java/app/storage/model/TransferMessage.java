/*
 * Mutable carrier for one transfer request or reply passed between threads: a sender fills the
 * fields it needs through setters, and a receiver reads them back through getters and is-methods.
 * Numeric identifiers (message, command, request, management), type codes, an Android Context and
 * Handler, a Thread, and storage or upload-queue items all share the one object. Nothing checks
 * which fields belong together, so each field keeps its default until set. toString gives a
 * one-line summary for logging.
 */
package app.storage.model;

import android.content.Context;
import android.os.Handler;

/**
 * Message object for thread communication.
 */
public class TransferMessage {

    /**
     * The message holds the Context and Handler it is given as plain references, so they stay
     * reachable for as long as the message does.
     */
    private Context context;
    private Handler handler;
    private int messageId;
    private int commandId;
    private int requestId;
    private int managementId;
    private int downloadType;
    private int uploadListType;
    private int listType;
    private int unit;
    private boolean force;
    private boolean connected;
    private String label;
    private Thread thread;
    private Object payload;
    private StorageData storageData;
    private StorageData[] storageDataArray;
    private UploadQueueData uploadQueueData;
    private UploadQueueData[] uploadQueueDataArray;
    private int downloadIndex;
    private boolean[] flags;
    private boolean paused;
    private boolean cancelled;
    private boolean ready;

    /**
     * Starts at -1 rather than the int default 0, so an unset cancel index differs from index 0
     * and prints as -1 in toString.
     */
    private int uploadCancelIndex = -1;
    /**
     * result and flag are set to the same values Java would give them anyway: 0 and false.
     */
    private int result = 0;
    private boolean flag = false;

    public boolean isReady() {
        return ready;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setDownloadIndex(int downloadIndex) {
        this.downloadIndex = downloadIndex;
    }

    public void setDownloadType(int downloadType) {
        this.downloadType = downloadType;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public void setManagementId(int managementId) {
        this.managementId = managementId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setStorageData(StorageData storageData) {
        this.storageData = storageData;
    }

    /**
     * Stores the caller's array reference, not a copy, so later changes to its elements show
     * through getStorageDataArray and in the length toString reports.
     */
    public void setStorageDataArray(StorageData[] storageDataArray) {
        this.storageDataArray = storageDataArray;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public void setUploadCancelIndex(int uploadCancelIndex) {
        this.uploadCancelIndex = uploadCancelIndex;
    }

    /**
     * Keeps the caller's array itself, so writes to its elements by either side after this call
     * are seen by the other.
     */
    public void setFlags(boolean[] flags) {
        this.flags = flags;
    }

    public void setUploadQueueData(UploadQueueData uploadQueueData) {
        this.uploadQueueData = uploadQueueData;
    }

    public Object getPayload() {
        return payload;
    }

    public int getCommandId() {
        return commandId;
    }

    public Context getContext() {
        return context;
    }

    public int getDownloadIndex() {
        return downloadIndex;
    }

    public int getDownloadType() {
        return downloadType;
    }

    public boolean isFlag() {
        return flag;
    }

    public Handler getHandler() {
        return handler;
    }

    public String getLabel() {
        return label;
    }

    public int getListType() {
        return listType;
    }

    public int getManagementId() {
        return managementId;
    }

    public int getMessageId() {
        return messageId;
    }

    public int getRequestId() {
        return requestId;
    }

    public int getResult() {
        return result;
    }

    public StorageData getStorageData() {
        return storageData;
    }

    public StorageData[] getStorageDataArray() {
        return storageDataArray;
    }

    public Thread getThread() {
        return thread;
    }

    public int getUnit() {
        return unit;
    }

    public int getUploadCancelIndex() {
        return uploadCancelIndex;
    }

    public boolean[] getFlags() {
        return flags;
    }

    public int getUploadListType() {
        return uploadListType;
    }

    /**
     * Lists every int field together with force and connected as space-prefixed Name:value pairs,
     * then reports object fields only by nullness or array length. context, handler, thread,
     * payload, label, flags, uploadQueueData, paused, cancelled, ready and flag are left out.
     */
    @Override
    public String
    toString() {
        // This local is named result, which shadows the int field of the same name for the rest of
        // the method.
        StringBuilder result =
                new StringBuilder();


        result.append(
                " MessageId:" +
                        messageId);
        result.append(
                " Command ID:" +
                        commandId);
        result.append(
                " RequestId:" +
                        requestId);
        result.append(
                " ManagementId:" +
                        managementId);
        result.append(
                " Download Type:" +
                        downloadType);
        result.append(
                " Upload List Type:" +
                        uploadListType);
        result.append(
                " List Type:" +
                        listType);
        result.append(
                " Unit:" +
                        unit);
        result.append(
                " Force:" +
                        force);
        result.append(
                " Connect:" +
                        connected);
        result.append(
                " Download index:" +
                        downloadIndex);
        result.append(
                " Upload Cancel index:" +
                        uploadCancelIndex);
        // this.result is needed here: a bare result would refer to the StringBuilder and append
        // the builder's own text instead of the int.
        result.append(
                " Result:" +
                        this.result);

        // Only whether storageData is set is reported, never its contents, so the output does not
        // depend on how StorageData prints itself.
        result.append((storageData != null) ? " StorageData: not null" : " StorageData: null");
        // Arrays are summarised by length only; for example, a three-element array adds "
        // StorageData[] length:3", and a null one adds " StorageData[] length: null".
        result.append((storageDataArray != null) ? " StorageData[] length:" + storageDataArray.length : " StorageData[] length: null");
        result.append((uploadQueueDataArray != null) ? " UploadQueueData[] length:" + uploadQueueDataArray.length : " UploadQueueData[] length: null");


        return result.toString();
    }

    public UploadQueueData
    getUploadQueueData() {
        return uploadQueueData;
    }

    public UploadQueueData[] getUploadQueueDataArray() {
        return uploadQueueDataArray;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isForce() {
        return force;
    }
}
