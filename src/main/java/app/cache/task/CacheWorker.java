package app.cache.task;

import android.os.Handler;
import android.os.Message;

import java.io.File;

import app.logging.Logger;
import app.storage.model.StorageData;

/**
 * Moves downloaded files into a local folder on a worker thread and records their cloud entries,
 * under their cloud folder, in the metadata cache. The result comes to the handler as 103 with
 * arg1 0, or an error code, and the files.
 */
public class CacheWorker {

    /**
     * Each file's slot 4 holds its local path, and is set to the moved file's path; destDir's slot
     * 4 holds the folder. Returns false, and sends nothing, when there is nothing to move or no
     * folder to move it to.
     */
    public boolean startMoveFiles(final Handler handler, final int serviceId, final StorageData[] files,
            final StorageData destDir) {
        if (handler == null || files == null || files.length == 0 || destDir == null || !destDir.isLocked(4)) {
            return false;
        }
        // A raw thread per call; the handler decides which thread the result lands on.
        new Thread() {
            @Override
            public void run() {
                // files goes back as msg.obj. After a failure, slot 4 is already updated for the
                // files moved before it.
                int result = moveFiles(files, destDir.getPath(4));
                handler.sendMessage(Message.obtain(handler, 103, result, serviceId, files));
            }
        }.start();
        return true;
    }

    private static int moveFiles(StorageData[] files, String destDir) {
        CacheStore cacheStore = new CacheStore();
        for (StorageData file : files) {
            File source = new File(file.getPath(4));
            File dest = new File(destDir, source.getName());
            // renameTo does not copy, so a move across mounts fails. Any failure stops with -2 and
            // leaves earlier files moved.
            if (!source.renameTo(dest)) {
                Logger.logWarning("Move failed. " + source);
                return -2;
            }
            file.setPath(4, dest.getPath());

            StorageData folder = file.getParentData(1);
            // The cache is opened again for every file; an open failure ends the loop with its
            // code.
            int result = cacheStore.openCache();
            if (result == 0) {
                // Stores the file together with its parent folder, filed under that folder.
                result = cacheStore.store(false, folder, new StorageData[] {folder, file});
            }
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
