package app.backup.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.device.TransferManager;

/**
 * Second setup step: makes the transfer engine's wake locks, then replies 280 with 0.
 */
class ServiceLauncher {

    void start(Context context, int serviceId, Handler handler) {
        TransferManager.initLocks(context);
        // Always 0. Unlike the other steps, 280 is sent as is, not mapped through ResultCodes.
        handler.sendMessage(Message.obtain(handler, 280, 0, serviceId));
    }
}
