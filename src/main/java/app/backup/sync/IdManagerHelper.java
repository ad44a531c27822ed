package app.backup.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import app.auth.task.IdManagerLauncher;

/**
 * The ID-manager steps that MessageDispatcher runs when a transfer asks for the user's ID. Each
 * step answers on the dispatcher's handler; 0x00DA with 0 starts the sequence again.
 */
class IdManagerHelper {

    /**
     * True, with 0x0104 sent, when the ID manager is installed; otherwise nothing is sent.
     */
    static boolean isAvailable(Context context, Handler handler) {
        if (!IdManagerLauncher.isInstalled(context)) {
            return false;
        }
        // Both arguments are 0; this message carries no service id.
        handler.sendMessage(Message.obtain(handler, 0x0104, 0, 0));
        return true;
    }

    /**
     * Answers 0x00F7 with 0 when the installed ID manager carries a known signature, else -2401.
     */
    static void startService(Context context, Handler handler, int serviceId) {
        // Any value other than 0 from checkSignature becomes -2401.
        int result = IdManagerLauncher.checkSignature(context) == 0 ? 0 : -2401;
        handler.sendMessage(Message.obtain(handler, 0x00F7, result, serviceId));
    }

    /**
     * Drops the finished setup, so that the sequence started again registers anew, and answers
     * 0x00DA.
     */
    static void sendRequest(Context context, int serviceId, Handler handler) {
        new TaskRunner().cancel();
        // The reply goes out whether or not anything was cancelled; 0 restarts the sequence.
        handler.sendMessage(Message.obtain(handler, 0x00DA, 0, serviceId));
    }

    /**
     * Opens the ID manager for the user; answers 0x00EF with 0 once it is opened, else -2012.
     */
    static void openService(Context context, Handler handler) {
        // Null when the package is absent or has no launcher activity; then nothing starts and
        // -2012 is sent.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.nttdocomo.android.idmanager");
        if (intent != null) {
            // Needed because context need not be an Activity, and starting from a non-Activity
            // context without a new task throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        // arg2 is 0 here, not the service id.
        handler.sendMessage(Message.obtain(handler, 0x00EF, intent != null ? 0 : -2012, 0));
    }
}
