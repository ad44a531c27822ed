/*
 * Builds StorageData requests for SyncController. One request is keyed by an app code in slot 1,
 * and the other by an existing local path in slot 4. Each returns null when its input is rejected,
 * and the shown callers pass that null on to the transfer or move call.
 */
package app.backup.sync;

import java.io.File;

import app.logging.Logger;
import app.storage.model.StorageData;

public class RequestFactory {

    public static StorageData createSingleRequest(String dirPath,
            String key) {

        // Validity is decided by StorageData, and a rejected key gives null rather than a request.
        if (!StorageData.isValidCode(key)) {
            return null;
        }

        StorageData request = new StorageData();
        request.allocateSlot(1);
        request.setLocked(1, true);
        request.setIdentifier(1, key);
        request.setPath(1, dirPath);

        return request;
    }

    public static StorageData createPathRequest(String path,
            boolean checkSum) {

        // A null or empty path is logged and rejected before the file system is touched.
        if (path == null || path.equals("")) {
            Logger.logWarning("Path is null.");
            return null;
        }

        File file = new File(path);

        // File.exists can throw SecurityException; any exception here is logged and gives null.
        try {

            if (!file.exists()) {
                Logger.logWarning("Path not exist.");
                return null;
            }

        } catch (Exception exception) {
            Logger.logException("Exception Message", exception);
            return null;
        }

        StorageData request = new StorageData();
        request.allocateSlot(4);
        // Slot 4 is locked whenever the path is not a regular file, for example a directory.
        request.setLocked(4, !file.isFile());
        request.setPath(4, file.getAbsolutePath());
        request.setFlagged(4, checkSum);

        return request;
    }
}
