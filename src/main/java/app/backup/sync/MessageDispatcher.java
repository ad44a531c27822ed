/*
 * Chooses the next step for a transfer-service message by its what and arg1. On success it asks
 * IdManagerHelper to start a service, send a request or open a service, or it tells the listener
 * to retry. Every other outcome goes to the listener as a failure. The handler is bound to the
 * main looper, but dispatch calls handleMessage directly, so the switch runs on the calling
 * thread.
 */
package app.backup.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MessageDispatcher {

    /**
     * The caller receives exactly one of these calls per dispatch, unless a helper call takes over
     * and nothing is reported here.
     */
    public interface Listener {
        void onRetry();
        void onFailure(int sequenceCode, int resultCode);
    }

    private Handler handler = new DispatchHandler();
    private Context context;
    private int serviceId;
    private Listener listener;

    public MessageDispatcher(Context context, int serviceId) {
        this.context = context;
        this.serviceId = serviceId;
    }

    /**
     * The listener is stored before handling so the switch can reach it, and each dispatch
     * replaces the previous one.
     */
    public void dispatch(Message message, Listener listener) {
        this.listener = listener;
        handler.handleMessage(message);
    }

    private class DispatchHandler extends Handler {

        public DispatchHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message message) {

            switch (message.what) {

            case 0x0104:
                if (message.arg1 == 0) {
                    // Passing this handler sends IdManagerHelper's replies back into this same
                    // switch.
                    IdManagerHelper.startService(context, this, serviceId);
                    return;
                }
                listener.onFailure(message.what, message.arg1);
                return;

            case 0x00F7:
                if (message.arg1 == 0) {
                    IdManagerHelper.sendRequest(context, serviceId, this);
                    return;
                }
                listener.onFailure(message.what, message.arg1);
                return;

            // 0 continues with a request and -2010 opens the service instead; any other value
            // fails.
            case 0x00EF:
                int arg1 = message.arg1;
                if (arg1 == 0) {
                    IdManagerHelper.sendRequest(context, serviceId, this);
                    return;
                } else if (arg1 == -2010) {
                    IdManagerHelper.openService(context, this);
                    return;
                }
                listener.onFailure(message.what, message.arg1);
                return;

            case 0x00DA:
                if (message.arg1 == 0) {
                    listener.onRetry();
                    return;
                }
                listener.onFailure(message.what, message.arg1);
                return;

            // arg1 is not checked here. If isAvailable returns true nothing is reported; false is
            // reported as -2400, which ResultCodes groups as COMMON.
            case 0x010B:
                if (IdManagerHelper.isAvailable(context, this)) {
                    return;
                }
                listener.onFailure(message.what, -2400);
                return;

            // An unknown what fails with -2, which ResultCodes keeps unchanged as an INDIVIDUAL
            // code.
            default:
                listener.onFailure(message.what, -2);
                return;
            }
        }
    }
}
