/*
 * Base activity for the app's screens: it guards navigation against repeated taps, queues alert
 * dialogs so only one is shown at a time, checks Google Play services and sends screen analytics
 * events. The first call to finishSafely, startActivitySafely or startActivityAndFinish sets the
 * navigating flag, and further calls are only logged until onCreate, onResume or onNewIntent
 * clears it. showAlertDialog enqueues a builder and shows it on the UI thread only when no dialog
 * is up. Each button handler dismisses the current dialog and, if the listener returns true, shows
 * the next queued one. baseContext is set in onCreate, so the methods that use it need onCreate to
 * have run.
 */
package app.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.nttdocomo.dshopping.R;

import java.util.LinkedList;
import java.util.Queue;

import app.analytics.base.AnalyticsApplication;
import app.settings.store.AppSettings;
import app.webview.util.Logger;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * BaseActivity
 */
public class BaseActivity extends Activity {

    /**
     * ConfirmDialogListener
     */
    protected interface ConfirmDialogListener {

        /**
         * ConfirmDialogListener positive click
         * @param dialog DialogInterface
         * @return boolean
         */
        boolean onPositive(DialogInterface dialog);

        /**
         * ConfirmDialogListener negative click
         * @param dialog DialogInterface
         * @return boolean
         */
        boolean onNegative(DialogInterface dialog);
    }

    /** TAG */
    private static final String TAG = BaseActivity.class.getSimpleName();

    /** baseContext*/
    protected Context baseContext = null;

    /** Dialog */
    private Queue<AlertDialog.Builder> dialogQueue =
            new LinkedList<AlertDialog.Builder>();

    /** 連続タップ防止 */
    private boolean navigating = false;

    /** ダイアログ表示フラグ */
    private boolean dialogShowing = false;

    /**
     * 連続タップ防止を確認する。
     * @return {@link BaseActivity#navigating}
     */
    private boolean isNavigating() {
        return this.navigating;
    }

    /**
     * 連続タップ防止を設定する。
     * @param navigating true:画面遷移中 false:それ以外
     */
    private void setNavigating(final boolean navigating) {
        this.navigating = navigating;
    }

    /**
     * RedirectToStartUp
     * @return true:要起動　false:不要
     */
    protected boolean redirectToStartUpIfNeeded() {
        boolean result = false;

        // A null provider means the settings are not loaded. In that case the start-up activity
        // class is looked up by name from the application, which must be an AnalyticsApplication
        // or the cast fails, and this activity is finished. Subclasses return as soon as this
        // yields true, so the rest of their onCreate never reads the missing provider.
        if (AppSettings.getInstance().getProvider() == null) {
            // 起動画面へ遷移
            startActivityAndFinish(new Intent(baseContext,
                    ((AnalyticsApplication)getApplication()).getActivityClass("ActivityStartUp")));
            result = true;
        }

        return result;
    }

    /**
     * finish のラッパー
     */
    public void finishSafely() {
        // The flag is set right after finish, so a second call before a lifecycle reset is only
        // logged; for example, a double tap on a close button finishes the activity once.
        if (!isNavigating()) {
            finish();
            setNavigating(true);
        } else {
            Logger.logDebug(TAG, "Do not Finish.");
        }
    }

    /**
     * startActivity のラッパー
     * @param intent Intent
     */
    public void startActivitySafely(final Intent intent) {
        // The flag stays set once the new activity is started, so more taps start nothing until
        // this activity resumes or gets a new intent.
        if (!isNavigating()) {
            startActivity(intent);
            setNavigating(true);
        } else {
            Logger.logDebug(TAG, "Do not Start Activity.");
        }
    }

    /**
     * startActivity と finish のラッパー
     * @param intent Intent
     */
    public void startActivityAndFinish(final Intent intent) {
        // Starting and finishing share one flag check, so a repeated call neither starts a second
        // activity nor finishes twice.
        if (!isNavigating()) {
            startActivity(intent);
            finish();
            setNavigating(true);
        } else {
            Logger.logDebug(TAG, "Do not Start Activity and Finish.");
        }
    }

    /**
     * checkPlayServices
     * @param context Context
     * @return result result
     */
    public boolean isPlayServicesAvailable(final Context context) {
        // Only maps the library's result code to a boolean and logs it; unlike
        // checkPlayServicesWithDialog, no UI is shown.
        final int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        // 0:利用可能
        if (0 != result) {
            Logger.logDebug(TAG, "checkPlayServices: GooglePlayService is not available code = "
                    + result);
            return false;
        }

        return true;
    }

    /**
     * checkPlayServices
     * @return boolean
     */
    public boolean checkPlayServicesWithDialog() {
        // Returns true only when the code is 0. Every other path shows a dialog and returns false
        // at once, while the dialog stays open.
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int resultCode = api.isGooglePlayServicesAvailable(this);

        // 0:利用可能
        if (resultCode == 0) {
            return true;
        }

        Logger.logDebug(TAG, "checkPlayServices: GooglePlayService is not available code = "
                + resultCode);

        // A user-resolvable code first gets the library's own error dialog; the app's alert is
        // queued only after that dialog is dismissed, so the two never overlap.
        if (api.isUserResolvableError(resultCode)) {
            Dialog dialog = api.getErrorDialog(this, resultCode,
                    9000);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Logger.logDebug(TAG, "checkPlayServices onDismiss: resultCode=" + resultCode);

                    // The wording is read when the dismiss listener runs, so the provider must
                    // still be non-null at that point.
                    final String title = AppSettings.getInstance().getProvider().getSection("WordingInfo")
                            .getString("str_dialog_push_setting_err_title");

                    final String message = AppSettings.getInstance().getProvider().getSection("WordingInfo")
                            .getString("str_dialog_push_setting_err_body");

                    final String positiveBtn = AppSettings.getInstance().getProvider()
                            .getSection("WordingInfo").getString("str_dialog_push_setting_err_positive_btn");

                    // The empty negative label makes showAlertDialog add only the positive button.
                    // Both callbacks return true, so any dialog queued behind this one shows next.
                    showAlertDialog(baseContext, title, message, "", positiveBtn, new ConfirmDialogListener() {
                        @Override
                        public boolean onPositive(DialogInterface dialog) {
                            return true;
                        }

                        @Override
                        public boolean onNegative(DialogInterface dialog) {
                            return true;
                        }
                    });
                }
            });

            dialog.show();

        } else {
            // A code the user cannot resolve skips the library dialog and shows the app's alert
            // with the same wording right away.
            Logger.logDebug(TAG, "checkPlayServices: This device is not supported.");

            final String title = AppSettings.getInstance().getProvider().getSection("WordingInfo")
                    .getString("str_dialog_push_setting_err_title");

            final String message = AppSettings.getInstance().getProvider().getSection("WordingInfo")
                    .getString("str_dialog_push_setting_err_body");

            final String positiveBtn = AppSettings.getInstance().getProvider()
                    .getSection("WordingInfo").getString("str_dialog_push_setting_err_positive_btn");

            showAlertDialog(baseContext, title, message, "", positiveBtn, new ConfirmDialogListener() {
                @Override
                public boolean onPositive(DialogInterface dialog) {
                    return true;
                }

                @Override
                public boolean onNegative(DialogInterface dialog) {
                    return true;
                }
            });
        }
        return false;
    }

    /**
     * 画面表示イベントを送信する
     * @param onScreen 現在画面
     */
    public void trackScreenEvent(final int onScreen) {

        // These empty defaults stay in place for the codes that set no label (2 and 4), so those
        // events are sent with an empty label.
        String category = "";
        String action = "";
        String label = "";

        // Codes 0 to 6 each read their keys from ApplicationSettingInfo; for example, the app info
        // screen passes 6. Any other code returns without sending anything.
        switch(onScreen) {
            case 0: // ログイン画面
                category = AppSettings.getInstance().getProvider()
                        .getSection("ApplicationSettingInfo").getString("ga_category_dapp_login");
                action   = AppSettings.getInstance().getProvider()
                        .getSection("ApplicationSettingInfo").getString("ga_action_dapp_login");
                label    = AppSettings.getInstance().getProvider()
                        .getSection("ApplicationSettingInfo").getString("fa_event_dapp_login");
                break;
            case 1: // メイン画面
                category = AppSettings.getInstance().getProvider()
                        .getSection("ApplicationSettingInfo").getString("ga_category_dapp_main");
                action   = AppSettings.getInstance().getProvider()
                        .getSection("ApplicationSettingInfo").getString("ga_action_dapp_main");
                label    = AppSettings.getInstance().getProvider()
                        .getSection("ApplicationSettingInfo").getString("fa_event_dapp_main");
                break;
            case 2:// 初回起動
                category = AppSettings.getInstance().getProvider()
                        .getSection("ApplicationSettingInfo").getString("ga_category_first_open");
                action   = AppSettings.getInstance().getProvider()
                        .getSection("ApplicationSettingInfo").getString("ga_action_first_open");
                break;
            case 3:
                category = AppSettings.getInstance().getProvider()
                        .getSection("ApplicationSettingInfo").getString("ga_category_dapp_guidance");
                action   = AppSettings.getInstance().getProvider()
                        .getSection("ApplicationSettingInfo").getString("ga_action_dapp_guidance");
                label    = AppSettings.getInstance().getProvider().
                        getSection("ApplicationSettingInfo").getString("fa_event_dapp_guidance");
                break;
            case 4: // アップデート
                category = AppSettings.getInstance().getProvider().
                		getSection("ApplicationSettingInfo").getString("ga_category_app_update");
                action   = AppSettings.getInstance().getProvider().
                		getSection("ApplicationSettingInfo").getString("ga_action_app_update");
                break;

            case 5:
                category = AppSettings.getInstance().getProvider()
                        .getSection("ApplicationSettingInfo").getString("ga_category_dapp_common_policy");
                action   = AppSettings.getInstance().getProvider()
                        .getSection("ApplicationSettingInfo").getString("ga_action_dapp_common_policy");
                label    = AppSettings.getInstance().getProvider()
                        .getSection("ApplicationSettingInfo").getString("fa_event_dapp_common_policy");
                break;

            case 6:
                category = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo")
                        .getString("ga_category_dapp_common_desc_version");
                action   = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo")
                        .getString("ga_action_dapp_common_desc_version");
                label    = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo")
                        .getString("fa_event_dapp_common_desc_version");
                break;

            default:
                return;
        }

        // Category, action and label are passed through, with the other three arguments left
        // empty.
        AnalyticsApplication.sendEvent(baseContext, category, action, "", label, "", "");
    }

    /**
     * showAlertDialog
     * @param context Context
     * @param title title
     * @param message message
     * @param lbl_neg lbl_neg
     * @param lbl_pos lbl_pos
     * @param listener listener
     */
    public void showAlertDialog(final Context context, final String title, final String message,
                                final String lbl_neg, final String lbl_pos,
                                final ConfirmDialogListener listener) {

        Logger.logEnter();
        AlertDialog.Builder alert;

        // The theme depends on the API level: O and above uses the device default light theme,
        // LOLLIPOP up to O uses the app's own style, and older levels use holo light.
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;

        if (currentapiVersion >= android.os.Build.VERSION_CODES.O) {
            alert = new AlertDialog.Builder(context,
                    android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP){
            alert = new AlertDialog.Builder(context,
                    R.style.CustomAlertDialogStyle);
        } else {
            alert = new AlertDialog.Builder(context,
                    android.app.AlertDialog.THEME_HOLO_LIGHT);
        }

        alert.setMessage(message);

        alert.setTitle(title);

        // A null or empty label leaves that button off. Because the dialog is not cancelable, a
        // call with both labels empty shows a dialog with no buttons.
        if (lbl_neg != null && !"".equals(lbl_neg))  {
            alert.setNegativeButton(lbl_neg, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                    Logger.logDebug(TAG, "Click NegativeButton.");

                    // Dismissing and clearing dialogShowing take the same lock as the show step in
                    // the UI runnable, so a newly queued dialog always sees a consistent flag.
                    synchronized (dialogQueue) {
                        dialog.dismiss();
                        dialogShowing = false;
                    }

                    // When the listener returns true, the next queued builder is shown, unless the
                    // queue is empty or the activity is finishing. When it returns false, the head
                    // of the queue is removed without being shown, so one pending dialog is
                    // dropped.
                    if (listener.onNegative(dialog)){
                        if (!dialogQueue.isEmpty() && !isFinishing()) {
                            Logger.logDebug(TAG,"Next Dialog show.");

                            // Show
                            synchronized (dialogQueue) {
                                dialogQueue.poll().show();
                                dialogShowing = true;
                            }
                        }
                    } else {
                        dialogQueue.remove();
                    }
                    return;
                }
            });
        }

        if (lbl_pos != null && !"".equals(lbl_pos)) {
            alert.setPositiveButton(lbl_pos, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                    Logger.logDebug(TAG, "Click PositiveButton.");

                    synchronized (dialogQueue) {
                        dialog.dismiss();
                        dialogShowing = false;
                    }

                    // Same queue handling as the negative button, driven by onPositive.
                    if (listener.onPositive(dialog)) {

                        if (!dialogQueue.isEmpty() && !isFinishing()) {
                            Logger.logDebug(TAG, "Next Dialog show.");

                            // Show
                            synchronized (dialogQueue) {
                                dialogQueue.poll().show();
                                dialogShowing = true;
                            }
                        }
                    } else {
                        dialogQueue.remove();
                    }

                    return;
                }
            });
        }

        // Not cancelable, so the dialog closes only through its buttons, and the button handlers
        // are what move the queue forward.
        alert.setCancelable(false);

        synchronized (dialogQueue) {
            dialogQueue.offer(alert);
        }

        // Showing runs on the UI thread. If a dialog is already up, the new builder waits in the
        // queue until a button handler polls it; for example, with two calls in a row the first
        // dialog shows and the second waits for a button that returns true.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (dialogQueue) {
                    // While the activity is finishing, the builder stays in the queue and is not
                    // shown.
                    if (!dialogShowing && !isFinishing()) {
                        dialogQueue.poll().show();
                        dialogShowing = true;
                    }
                }
            }

        });
    }

    @Override
    protected  void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Logger.logDebug(TAG, "onCreate:" + getLocalClassName());

        // Set before a subclass's onCreate body runs, since that body uses baseContext for
        // intents, dialogs and analytics.
        this.baseContext = this;

        setNavigating(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logDebug(TAG, "onDestory:" + getLocalClassName());
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        Logger.logDebug(TAG, "onNewIntent:" + getLocalClassName());
        // A reused activity accepts navigation again, for example when it is brought back to the
        // front.
        setNavigating(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logDebug(TAG, "onResume:" + getLocalClassName());
        // Coming back to the front clears the guard, for example after an activity started through
        // startActivitySafely is closed, so the next tap navigates again.
        setNavigating(false);
    }
}
