package app.backup.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.backup.BackupStorage;

/**
 * First setup step: the SDK's local storage. A storage without a matching check file is made
 * anew; the reply is 254 with 0, or -1 when the storage cannot be made.
 */
class ServiceCheckLauncher {

    void start(Context context, Handler handler, int serviceId) {
        int result = 0;
        // State 3 keeps the storage as it is; any other state rebuilds it, and only a failed
        // rebuild gives -1.
        if (BackupStorage.checkStorageState(context) != 3 && BackupStorage.initStorage(context) != 0) {
            result = -1;
        }
        handler.sendMessage(Message.obtain(handler, ResultCodes.toSequenceCode(104), result, serviceId));
    }
}
