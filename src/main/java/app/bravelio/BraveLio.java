package app.bravelio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.bravelio.model.HttpRequester;
import app.bravelio.model.RegistOpeningResultRequest;
import app.bravelio.model.RegistPushKeyRequest;
import app.bravelio.model.RegistPushKeyResponse;
import app.bravelio.model.ServiceRequest;
import app.bravelio.util.DefaultOcspConnector;
import app.bravelio.util.Logger;

/**
 * Push server client: registers the push token with the user's permission and reports opened
 * messages. Each request is sent on its own worker thread; the result reaches the listener on
 * the main thread.
 */
public class BraveLio {

  private final Context context;
  private final String serviceId;
  private final String registrationId;
  private final String authCode;
  private final AplListener listener;

  private BraveLio(Context context, String serviceId, String registrationId, String authCode, AplListener listener) {
    // Application context, so the instance holds no Activity however long it lives.
    this.context = context.getApplicationContext();
    this.serviceId = serviceId;
    this.registrationId = registrationId;
    this.authCode = authCode;
    this.listener = listener;
  }

  /**
   * @param authCode Base64 of "id:password" for the Basic authorization header
   */
  public static BraveLio createInstance(Context context, String serviceId, String registrationId, String authCode, AplListener listener) {
    return new BraveLio(context, serviceId, registrationId, authCode, listener);
  }

  /**
   * Registers the token with the permission flag ("1" on, "0" off).
   */
  public void registerPermission(final boolean permission, final String cookie) {
    final RegistPushKeyRequest request = new RegistPushKeyRequest(false);
    request.setServiceId(serviceId);
    request.setPackageName(context.getPackageName());
    request.setRegistrationId(registrationId);
    request.setPermissionFlag(permission ? "1" : "0");
    // The runnable reads the same request object after the worker has filled it in.
    send(request, cookie, new Runnable() {
      @Override
      public void run() {
        RegistPushKeyResponse response = request.getResponse();
        // Without a response, as when the network is down, the listener gets false.
        listener.onPushKeyResult(request.getErrorCode(), request.getErrorMessage(), response != null && "1".equals(response.permissionFlag));
      }
    });
  }

  /**
   * Reports that the message was opened, with the times it arrived and was opened (epoch ms).
   */
  public void openNotification(String msgId, long notifiedTime, long openedTime) {
    final RegistOpeningResultRequest request = new RegistOpeningResultRequest();
    request.setServiceId(serviceId);
    request.setPackageName(context.getPackageName());
    request.setRegistrationId(registrationId);
    request.setMsgId(msgId);
    request.setNotifiedTime(String.valueOf(notifiedTime));
    request.setOpenedTime(String.valueOf(openedTime));
    // An opening report is sent without a cookie.
    send(request, null, new Runnable() {
      @Override
      public void run() {
        listener.onOpenModelResult(request.getErrorCode(), request.getErrorMessage());
      }
    });
  }

  /**
   * A new thread per call, not pooled. Concurrent calls run in parallel, and their results may
   * reach the main thread in any order.
   */
  private void send(final ServiceRequest request, final String cookie, final Runnable result) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        HttpRequester requester = new HttpRequester(context);
        // Offline, nothing is sent, yet the listener is still called, with LIB_ERR800000001 as the
        // error code.
        if (requester.isNetworkAvailable()) {
          requester.sendRequest(request, authCode, cookie, null, new DefaultOcspConnector());
        } else {
          // network not connected
          request.setErrorCode("LIB_ERR800000001");
        }
        Logger.info("result:" + request.getErrorCode());
        // The listener is always called, on the main thread, after the request finishes or fails.
        new Handler(Looper.getMainLooper()).post(result);
      }
    }).start();
  }
}
