/*
 * Runs cloud list, download and upload jobs on a new thread per request, each under a partial wake
 * lock, and reports back to the caller's Handler. start lazily creates six shared static wake
 * locks through initLocks. The thread then takes the lock for its type, dispatches on the command
 * id (221 list, 202 download, anything else upload) and releases the lock in a finally block. Each
 * reply has what set to the command id, arg1 to the result or count, arg2 to the request id, and
 * obj to the payload.
 */
package app.device;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;

import app.backup.BackupStorage;
import app.logging.Logger;
import app.storage.model.StorageData;
import app.storage.model.TransferMessage;
import app.storage.model.UploadQueueData;
import cloud.storage.CloudStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TransferManager {

    /**
     * Lock types 1 to 6 map to connect, upload, download, delete, move and copy. initLocks creates
     * each lock once and every request of that type shares it.
     */
    private static WakeLockHolder connectLock = null;
    private static WakeLockHolder cloudCopyLock = null;
    private static WakeLockHolder cloudDeleteLock = null;
    private static WakeLockHolder cloudMoveLock = null;
    private static WakeLockHolder downloadLock = null;
    private static WakeLockHolder uploadLock = null;

    /**
     * Set by sortTasks and read by TransferComparator; list uses a new instance for each sort, so
     * concurrent listings never share these fields.
     */
    private int sortOrder;
    private int sortType;

    /**
     * Owner code that BackupLauncher registered; an entry without an identifier of its own belongs
     * to it (see StorageData.getIdentifier).
     */
    public static String deviceKey = null;

    /**
     * Lists the cloud folder at the slot-1 path of refKeyData, for the owner its identifier names,
     * on a worker thread. The entries come to handler as 221 with arg1 = their count, at most
     * checkPoint at a time, each in slot serviceType, folders first; then one 221 with arg1 0. A
     * folder the cloud does not hold gives 221 with -404. Returns the transfer's message, or null
     * when nothing was started.
     */
    public static Object startModifyEntity(Context context, Handler handler, int serviceId, int serviceType,
            boolean refAppListIsParam, StorageData refKeyData, int checkPoint) {
        // checkPoint is the batch size; with 0 the batching loop in list would never advance, so
        // such calls are refused.
        if (refKeyData == null || checkPoint < 1) {
            return null;
        }
        TransferMessage message = createMessage(context, handler, serviceId, 221);
        message.setListType(serviceType);
        message.setStorageData(refKeyData);
        message.setUnit(checkPoint);
        return start(message, 1);
    }

    /**
     * Downloads the slot-1 cloud file of each entry into the download folder on a worker thread
     * and puts the local path in slot serviceType. Each file comes to handler as 202 with arg1 0
     * and its entry, or -404 when the cloud no longer holds it. A local copy that is already there
     * is kept unless requestOverwrite.
     */
    public static Object startDownloadList(Context context, Handler handler, int serviceId, int serviceType,
            StorageData[] list, boolean requestOverwrite) {
        // An empty array is refused because the job would send no reply at all.
        if (list == null || list.length == 0) {
            return null;
        }
        TransferMessage message = createMessage(context, handler, serviceId, 202);
        message.setDownloadType(serviceType);
        message.setStorageDataArray(list);
        message.setForce(requestOverwrite);
        return start(message, 3);
    }

    /**
     * Uploads the queued file on a worker thread; handler gets 201 with arg1 0 and the new cloud
     * entry in slot 1, or an error code.
     */
    public static Object startUpload(Context context, Handler handler, int serviceId, UploadQueueData data) {
        if (data == null) {
            return null;
        }
        TransferMessage message = createMessage(context, handler, serviceId, 201);
        message.setUploadQueueData(data);
        return start(message, 2);
    }

    /**
     * The command id becomes the reply's what and also selects the job in start.
     */
    private static TransferMessage createMessage(Context context, Handler handler, int serviceId, int commandId) {
        TransferMessage message = new TransferMessage();
        message.setContext(context);
        message.setHandler(handler);
        message.setRequestId(serviceId);
        message.setCommandId(commandId);
        return message;
    }

    /**
     * Runs the transfer under the wake lock of lockType; replies carry the service id in arg2.
     */
    private static TransferMessage start(final TransferMessage message, final int lockType) {
        // Without a context no lock can be made, and without a handler no reply can be sent, so
        // nothing starts and null is returned.
        if (message.getContext() == null || message.getHandler() == null) {
            return null;
        }
        initLocks(message.getContext());
        Thread thread = new Thread() {
            @Override
            public void run() {
                // A failed acquire is only logged, and the job still runs without a wake lock.
                acquireLock(lockType);
                try {
                    switch (message.getCommandId()) {
                        case 221:
                            list(message);
                            break;
                        case 202:
                            download(message);
                            break;
                        default:
                            upload(message);
                            break;
                    }
                } finally {
                    releaseLock(lockType);
                }
            }
        };
        // The message carrying the thread is what the start methods return to the caller.
        message.setThread(thread);
        thread.start();
        return message;
    }

    /**
     * Message.obtain binds a pooled message to the handler, so the reply is delivered on the
     * handler's thread.
     */
    private static void reply(TransferMessage message, int result, Object obj) {
        Handler handler = message.getHandler();
        handler.sendMessage(Message.obtain(handler, message.getCommandId(), result, message.getRequestId(), obj));
    }

    private static void list(TransferMessage message) {
        StorageData folder = message.getStorageData();
        // The owner and folder path always come from slot 1, whatever slot the results go into.
        String owner = folder.getIdentifier(1);
        int slot = message.getListType();
        ArrayList<StorageData> list = new ArrayList<>();
        try {
            CloudStorage.Entry[] entries = CloudStorage.list(owner, folder.getPath(1));
            // A null listing means the folder is absent: one -404 reply is sent, and no
            // terminating 0 follows.
            if (entries == null) {
                reply(message, -404, null);
                return;
            }
            for (CloudStorage.Entry entry : entries) {
                list.add(toStorageData(entry, owner, slot));
            }
        } catch (IOException e) {
            Logger.logException("List failed.", e);
            reply(message, -2, null);
            return;
        }
        // The entries are sorted ascending with folders first only when the slot is 1, 2, 4 or 8;
        // for other slots sortTasks only logs, and the cloud's order is kept.
        new TransferManager().sortTasks(slot, list, 1);
        int start = 0;
        while (start < list.size()) {
            // The sum is taken as a long so a checkPoint near Integer.MAX_VALUE cannot overflow.
            // For example, 5 entries with checkPoint 2 send batches of 2, 2 and 1, then the 0
            // terminator; an empty folder sends only the 0.
            int end = (int) Math.min(list.size(), (long) start + message.getUnit());
            reply(message, end - start, list.subList(start, end).toArray(new StorageData[0]));
            start = end;
        }
        reply(message, 0, null);
    }

    private static void download(TransferMessage message) {
        int slot = message.getDownloadType();
        for (StorageData data : message.getStorageDataArray()) {
            // The local copy mirrors the cloud path under the download folder; for example,
            // a/b.jpg becomes <download dir>/a/b.jpg.
            File file = new File(BackupStorage.getDownloadDir(), data.getPath(1));
            int result = 0;
            try {
                // With force off, an existing local file is reused without being compared to the
                // cloud copy.
                if (message.isForce() || !file.exists()) {
                    file.getParentFile().mkdirs();
                    CloudStorage.download(data.getIdentifier(1), data.getPath(1), file);
                }
            } catch (FileNotFoundException e) {
                // Only a missing cloud file records an error code on the entry, in slot 1; a
                // general I/O failure replies -2 without one.
                result = -404;
                data.setErrorCode(1, result);
            } catch (IOException e) {
                Logger.logException("Download failed.", e);
                result = -2;
            }
            // The slot and local path are set even after a failure, so a caller must check arg1
            // before using the file. There is one reply per entry and no terminator.
            data.allocateSlot(slot);
            data.setPath(slot, file.getPath());
            reply(message, result, data);
        }
    }

    private static void upload(TransferMessage message) {
        UploadQueueData data = message.getUploadQueueData();
        try {
            CloudStorage.Entry entry = CloudStorage.upload(data.getOwnerCode(), data.getRemotePath(),
                    new File(data.getLocalPath()));
            // The new entry uses slot 1 under the queue's owner code, which is the same layout
            // list reads from slot 1.
            reply(message, 0, toStorageData(entry, data.getOwnerCode(), 1));
        } catch (IOException e) {
            Logger.logException("Upload failed.", e);
            reply(message, -2, null);
        }
    }

    /**
     * Fills one slot from a cloud entry: the id becomes the display name, the parent id the
     * origin, the folder flag the locked flag that TransferComparator sorts on, and the hash the
     * alias.
     */
    private static StorageData toStorageData(CloudStorage.Entry entry, String owner, int slot) {
        StorageData data = new StorageData();
        data.allocateSlot(slot);
        data.setIdentifier(slot, owner);
        data.setPath(slot, entry.path);
        data.setDisplayName(slot, entry.id);
        data.setOrigin(slot, entry.parentId);
        data.setLocked(slot, entry.folder);
        data.setModifiedTime(slot, entry.modified);
        data.setAlias(slot, entry.hash);
        return data;
    }

    /**
     * Returns false, and logs, when the type is not 1 to 6 or when initLocks has not yet created
     * that lock.
     */
    public static boolean acquireLock(int lockType) {
        boolean success = true;
        switch (lockType) {
            case 1:
                if (connectLock != null) {
                    connectLock.acquire();
                    break;
                }
                success = false;
                break;
            case 2:
                if (uploadLock != null) {
                    uploadLock.acquire();
                    break;
                }
                success = false;
                break;
            case 3:
                if (downloadLock != null) {
                    downloadLock.acquire();
                    break;
                }
                success = false;
                break;
            case 4:
                if (cloudDeleteLock != null) {
                    cloudDeleteLock.acquire();
                    break;
                }
                success = false;
                break;
            case 5:
                if (cloudMoveLock != null) {
                    cloudMoveLock.acquire();
                    break;
                }
                success = false;
                break;
            case 6:
                if (cloudCopyLock != null) {
                    cloudCopyLock.acquire();
                    break;
                }
                success = false;
                break;
            default:
                Logger.logVerbose("No such LockType.");
                success = false;
                break;
        }
        if (!success) {
            Logger.logWarning("not createWakeLock");
        }
        return success;
    }

    /**
     * Creates each missing lock once; later calls keep the existing locks, even when given another
     * context. Connect, delete, move and copy are reentrant, while upload and download are not. A
     * null context does nothing, which leaves acquire and release failing.
     */
    public static void initLocks(Context context) {
        if (context != null) {
            if (connectLock == null) {
                connectLock = new WakeLockHolder(context,
                        PowerManager.PARTIAL_WAKE_LOCK, "Connect", true);
            }
            if (uploadLock == null) {
                uploadLock = new WakeLockHolder(context, PowerManager.PARTIAL_WAKE_LOCK,
                        "Upload", false);
            }
            if (downloadLock == null) {
                downloadLock = new WakeLockHolder(context, PowerManager.PARTIAL_WAKE_LOCK,
                        "Download", false);
            }
            if (cloudDeleteLock == null) {
                cloudDeleteLock = new WakeLockHolder(context, PowerManager.PARTIAL_WAKE_LOCK,
                        "CloudDelete", true);
            }
            if (cloudMoveLock == null) {
                cloudMoveLock = new WakeLockHolder(context, PowerManager.PARTIAL_WAKE_LOCK,
                        "CloudMove", true);
            }
            if (cloudCopyLock == null) {
                cloudCopyLock = new WakeLockHolder(context, PowerManager.PARTIAL_WAKE_LOCK,
                        "CloudCopy", true);
            }
        }
    }

    /**
     * Returns File.lastModified, which is 0 for a file that does not exist, or -1 for a null or
     * empty path.
     */
    public static long getFileTime(String path) {
        if (path != null) {
            if (!path.equals("")) {
                return new File(path).lastModified();
            }
        }
        Logger.logWarning("path is null.");
        return -1;
    }

    /**
     * Returns -1 when the root path is null, as it is until checkStorageState has run, or empty.
     */
    public static long getAvailableStorage() {
        long blockSizeLong;
        long availableBlocksLong;
        String rootPath = BackupStorage.getRootPath();
        if (rootPath == null || rootPath.equals("")) {
            Logger.logWarning("get using storagePath failed.");
            return -1;
        }
        // StatFs throws IllegalArgumentException for a path it cannot stat, and here that
        // exception reaches the caller. The result is the available blocks times the block size.
        StatFs statFs = new StatFs(rootPath);
        if (Build.VERSION.SDK_INT >= 18) {
            blockSizeLong = statFs.getBlockSizeLong();
            availableBlocksLong = statFs.getAvailableBlocksLong();
        } else {
            blockSizeLong = statFs.getBlockSize();
            availableBlocksLong = statFs.getAvailableBlocks();
        }
        return availableBlocksLong * blockSizeLong;
    }

    private int getSortOrder() {
        return this.sortOrder;
    }

    private int getSortType() {
        return this.sortType;
    }

    /**
     * Returns false for an unknown type or a lock that has not been created; otherwise the
     * holder's count decides whether the platform lock is really released.
     */
    public static boolean releaseLock(int lockType) {
        boolean success = true;
        switch (lockType) {
            case 1:
                if (connectLock != null) {
                    connectLock.release();
                    break;
                }
                success = false;
                break;
            case 2:
                if (uploadLock != null) {
                    uploadLock.release();
                    break;
                }
                success = false;
                break;
            case 3:
                if (downloadLock != null) {
                    downloadLock.release();
                    break;
                }
                success = false;
                break;
            case 4:
                if (cloudDeleteLock != null) {
                    cloudDeleteLock.release();
                    break;
                }
                success = false;
                break;
            case 5:
                if (cloudMoveLock != null) {
                    cloudMoveLock.release();
                    break;
                }
                success = false;
                break;
            case 6:
                if (cloudCopyLock != null) {
                    cloudCopyLock.release();
                    break;
                }
                success = false;
                break;
            default:
                Logger.logVerbose("No such LockType.");
                success = false;
                break;
        }
        if (!success) {
            Logger.logWarning("not createWakeLock");
        }
        return success;
    }

    private void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    private void setSortType(int sortType) {
        this.sortType = sortType;
    }

    /**
     * Accepts only types 1, 2, 4 and 8 with order 1 (ascending) or -1 (descending); anything else
     * is logged and the list is left unchanged. The type is the slot that the comparator reads.
     */
    public void sortTasks(int type, ArrayList<StorageData> arrayList, int order) {
        if (arrayList == null || !(order == 1 || order == -1)) {
            Logger.logWarning("param err.");
        } else if (type == 1 || type == 4 ||
                type == 2 || type == 8) {
            setSortType(type);
            setSortOrder(order);
            Collections.sort(arrayList, new TransferComparator());
        } else {
            Logger.logWarning("type err.");
        }
    }

    /**
     * Counts the holds on one platform wake lock. A reentrant holder counts each acquire and needs
     * as many releases: acquire twice gives 2, one release gives 1 with the lock still held, and a
     * second release frees it. A non-reentrant holder stays at 1, so a second acquire is absorbed
     * and a single release frees the lock.
     */
    static class WakeLockHolder {
        private boolean reentrant = false;
        private int lockCount = 0;
        private PowerManager.WakeLock wakeLock = null;

        WakeLockHolder(Context context, int type, String tag, boolean reentrant) {
            this.wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(type, tag);
            this.reentrant = reentrant;
        }

        public synchronized void acquire() {
            if (this.wakeLock != null) {
                if (this.lockCount > 0) {
                    if (this.reentrant) {
                        this.lockCount++;
                    }
                } else {
                    this.lockCount = 1;
                    this.wakeLock.acquire();
                }
            } else {
                Logger.logVerbose("mLock is null.");
            }
        }

        public synchronized void release() {
            if (this.wakeLock != null) {
                if (this.lockCount > 1) {
                    if (this.reentrant) {
                        this.lockCount--;
                    }
                } else if (this.lockCount == 1) {
                    this.lockCount = 0;
                    this.wakeLock.release();
                } else {
                    // Releasing a lock that is not held only logs, so extra releases never reach
                    // the platform lock.
                    Logger.logVerbose("Allready released.");
                    this.lockCount = 0;
                }
            } else {
                Logger.logVerbose("mLock is null.");
            }
        }
    }

    /**
     * An inner class, not static, so it can read the sort slot and order of the enclosing
     * instance.
     */
    private class TransferComparator implements Comparator<StorageData> {
        public TransferComparator() {
        }

        @Override
        public int compare(StorageData first, StorageData second) {
            // Two folders, or two files, compare by file name. Otherwise a folder (locked) comes
            // first in ascending order and last in descending. For example, with order -1, folder
            // X and file a give compare(X, a) = 1, so a comes before X.
            if (first.isLocked(getSortType()) == second.isLocked(getSortType())) {
                return first.getFileName(getSortType()).compareTo(second.getFileName(getSortType())) * getSortOrder();
            }
            if (first.isLocked(getSortType())) {
                return getSortOrder() * -1;
            }
            return getSortOrder() * 1;
        }
    }
}
