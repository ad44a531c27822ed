package app.backup.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.device.TransferManager;
import app.storage.model.StorageData;

/**
 * Last setup step: registers the owner code as the device's key for the cloud. Replies 218 with 0,
 * or -1 for an owner code that StorageData refuses.
 */
class BackupLauncher {

    void start(Context context, String key, int serviceId, Handler handler) {
        // Stays -1 unless StorageData accepts the code, and only then is the device key replaced.
        int result = -1;
        if (StorageData.isValidCode(key)) {
            // Static field, so the key applies process-wide until set again.
            TransferManager.deviceKey = key;
            result = 0;
        }
        handler.sendMessage(Message.obtain(handler, ResultCodes.toSequenceCode(105), result, serviceId));
    }
}
