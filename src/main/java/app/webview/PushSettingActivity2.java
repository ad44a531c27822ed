/*
 * Lets the user turn push notifications on or off from a menu screen. A tap on the row requests
 * the opposite of the checkbox state. PushRegistrationTask then gets an FCM token, fresh from
 * Firebase when none is stored or the app version changed, or otherwise the stored one through
 * RegisterTokenTask and TokenNotifier, and hands it to a PushCallback. The callback reads the auth
 * cookie and calls BraveLio.registerPermission, and only that result updates the saved preference
 * and the checkbox. A touch-absorbing loading view covers the screen from the start of
 * registration until a result or error, and blocks the back key meanwhile.
 */
package app.webview;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.nttdocomo.dshopping.R;

import app.bravelio.BraveLio;
import app.bravelio.AplListener;
import app.push.BackupService;
import app.settings.store.AppSettings;
import app.webview.util.AppUtils;
import app.webview.util.Logger;
import app.webview.util.PreferenceUtils;

public class PushSettingActivity2 extends BaseActivity {
  final static String TAG = PushSettingActivity2.class.getSimpleName();

  /**
   * Shows the last confirmed setting; it is not clickable and changes only after a successful
   * server result.
   */
  private CheckBox pushCheckBox = null;
  private PushRegistrationTask registrationTask = null;
  /**
   * Overlay shown while registration runs; its visibility also decides whether the back key may
   * close the screen.
   */
  private View loadingView = null;

  /**
   * Both token paths post their result to the UI thread before calling these methods.
   */
  protected interface PushCallback {
    public void onToken(String token, boolean checkFlag);

    public void onTokenError();
  }

  protected class PushRegistrationTask {
    // Owning activity, used by RegisterTokenTask to post back to the UI thread
    final PushSettingActivity2 activity = PushSettingActivity2.this;
    /**
     * Set once by the constructor; TokenNotifier reads it when the stored token is reused.
     */
    PushCallback callback = null;

    public PushRegistrationTask(PushCallback callback) {
      Logger.logEnter();

      this.callback = callback;

      Logger.logLeave();
    }

    public void register(final boolean checkFlag) {

      // The overlay is shown before any work, and onTokenError and onPushKeyResult are the places
      // that hide it again.
      loadingView.setVisibility(View.VISIBLE);
      try {
        final String VERSION = AppUtils.getAppVersion(baseContext);
        final String registrationId = PreferenceUtils.getString(baseContext, "registrationId");
        final String savedVersion = PreferenceUtils.getString(baseContext, "registrationVersion");
        // A new token is fetched when none is stored, the stored one is empty, or it was saved
        // under a different app version; for example, saved "1.0" with current "1.1" forces a
        // refetch.
        if (registrationId == null || "".equals(registrationId) || (VERSION.equals(savedVersion) == false)) {
          FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<InstanceIdResult> task) {
              if (task.isSuccessful() == false) {
                Logger.logDebug(TAG, "Failed to get token.");
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    callback.onTokenError();
                  }
                });
                return;
              }
              // Get new Instance ID token
              final String registrationId = task.getResult().getToken();
              // Token and version are stored together, so the next call under the same version
              // reuses this token without asking Firebase.
              PreferenceUtils.putString(baseContext, "registrationId", registrationId);
              PreferenceUtils.putString(baseContext, "registrationVersion", VERSION);

              Logger.logDebug(TAG, "FCM Registration Token: " + registrationId);
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  callback.onToken(registrationId, checkFlag);
                }
              });
            }
          });
        } else {
          // A reusable token goes through RegisterTokenTask, which posts it back to the UI thread
          // through TokenNotifier.
          new RegisterTokenTask(this, getApplicationContext(), registrationId, checkFlag).execute();
        }
      } catch (Exception e) {
        Logger.logException(e);
        // An exception while starting either path reports an error directly on the calling thread,
        // which hides the overlay and shows the error dialog.
        callback.onTokenError();
      }
    }
  }

  private void openWebViewActivity() {
    Logger.logDebug(TAG, "Change Activity: PackageWebViewActivity.");
    finishSafely();
  }

  private void registerPushPermission (String registrationId, String auth, final boolean pushSetting) {
    Logger.logEnter();
    // Only onPushKeyResult acts on the outcome; the other two listener methods just log.
    BraveLio braveLio = BraveLio.createInstance(baseContext, AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("push_server_service_id"),
        registrationId, AppUtils.getPushAuthInfo(), new AplListener() {
      @Override
      public void onInquiryResult(String errCode, String message, boolean permissionFlag) {
        Logger.logDebug(TAG, "onInquiryPermissionFlag errCode:" + errCode + " message:" + message + " permissionFlag:" + permissionFlag);
      }

      @Override
      public void onPushKeyResult(String errCode, String message, boolean permissionFlag) {
        Logger.logDebug(TAG, "onRegisterPermissionFlag errCode:" + errCode + " message:" + message + " permissionFlag:" + permissionFlag);
        loadingView.setVisibility(View.INVISIBLE);
        // Any error code beginning with "SUCCESS" counts as success: the chosen value is saved,
        // shown in the checkbox and a backup is requested. Otherwise the previous value stays and
        // an error dialog with an empty negative label is shown.
        if (errCode.startsWith("SUCCESS")) {
          PreferenceUtils.putBoolean(baseContext, "userPushSetting", pushSetting);
          pushCheckBox.setChecked(pushSetting);
          BackupService.requestBackup(PushSettingActivity2.this);
        } else {
          String title = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_push_setting_err_title");
          String body = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_push_setting_err_body");
          String positive = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_push_setting_err_positive_btn");
          ConfirmDialogListener listener = new ConfirmDialogListener() {
            @Override
            public boolean onPositive(DialogInterface dialog) {
              return true;
            }

            @Override
            public boolean onNegative(DialogInterface dialog) {
              return true;
            }
          };
          showAlertDialog(baseContext, title, body, "", positive, listener);
        }

      }

      @Override
      public void onOpenModelResult(String errCode, String message) {
        Logger.logDebug(TAG, "onOpenNotification errCode:" + errCode + " message:" + message);
      }
    });
    // pushSetting is the requested new state, passed through from the click as checkFlag.
    braveLio.registerPermission(pushSetting, auth);
  }

  private void updatePushSetting(final boolean pushSetting) {
	  
    Logger.logEnter();
    // Without Play services the request stops here, before the overlay is shown.
    if(!checkPlayServicesWithDialog()) {
      return;
    }
    registrationTask = new PushRegistrationTask(new PushCallback() {
      @Override
      public void onToken(String registrationId, boolean checkFlag) {
        // The auth value is read from the cookie store for a fixed configuration URL and may be
        // null; the log records only whether it was found.
        String auth = CookieManager.getInstance().getCookie("https://config.example");
        Logger.logDebug(TAG, "onHandleIntent Decrypted Auth Cookie:" + (auth != null ? "(set)" : "(none)"));
        registerPushPermission(registrationId, auth, checkFlag);
      }
      @Override
      public void onTokenError() {
        Logger.logDebug(TAG, "Miss get token.");
        // Hides the overlay and shows the same error dialog as a failed server result; the saved
        // setting is left unchanged.
        loadingView.setVisibility(View.INVISIBLE);
        String title = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_push_setting_err_title");
        String body = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_push_setting_err_body");
        String positive = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_push_setting_err_positive_btn");
        ConfirmDialogListener listener = new ConfirmDialogListener() {
          @Override
          public boolean onPositive(DialogInterface dialog) {
            return true;
          }

          @Override
          public boolean onNegative(DialogInterface dialog) {
            return true;
          }
        };
        showAlertDialog(baseContext, title, body, "", positive, listener);
      }
    });
    registrationTask.register(pushSetting);
  }

  private void showPushSettings() {
    Logger.logEnter();

    LayoutInflater inflater = getLayoutInflater();
    addContentView(inflater.inflate(R.layout.activity_package_menu_push, null),
      new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

    // 共通ヘッダータイトル
    TextView textView = (TextView) findViewById(R.id.header_menu_title);
    textView.setText(R.string.str_push_setting_title);

    // Push setting
    loadingView = findViewById(R.id.activity_package_menu_push_loading);
    loadingView.setVisibility(View.INVISIBLE);
    // Returning true consumes every touch, so nothing beneath the overlay can be tapped while it
    // is visible.
    loadingView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });
    pushCheckBox = (CheckBox) findViewById(R.id.activity_package_menu_push_checkBox);
    // Defaults to on when the preference has never been saved.
    boolean userFlag = PreferenceUtils.getBooleanWithDefault(baseContext, "userPushSetting", true);
    pushCheckBox.setChecked(userFlag);
    pushCheckBox.setClickable(false);

    LinearLayout clickableLayout = (LinearLayout) findViewById(R.id.activity_package_menu_push_clickable_layout);
    clickableLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean pushSetting = pushCheckBox.isChecked();
        // Requests the opposite of the shown state; for example, a checked box starts a request to
        // turn push off, and the box flips only after success.
        updatePushSetting(!pushSetting);
      }
    });

    // 共通ヘッダーの戻るボタンイベント
    ImageButton imageButton = (ImageButton) findViewById(R.id.header_menu_back);
    imageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Like returnToMenu elsewhere, this only finishes the screen.
        openWebViewActivity();
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.logEnter();

    if(redirectToStartUpIfNeeded()) {
      return;
    }
    Intent intent = getIntent();
    if (intent != null) {
      String param = intent.getStringExtra("SelectedMenu");
      if (param != null) {
        if ("pushinfo".equals(param)) {
          showPushSettings();
        }
      }
    }
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // Back is always consumed, but it closes the screen only while the overlay is hidden, so
        // the user cannot leave during a registration.
        if (View.INVISIBLE == loadingView.getVisibility()) {
          openWebViewActivity();
        }
        return true;
    }
    return super.onKeyDown(keyCode, event);
  }
}
