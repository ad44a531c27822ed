/*
 * An abstract Application base that sets up analytics at startup and offers static helpers that
 * log events to Firebase Analytics. onCreate gets the Google Analytics instance, runs
 * AppInitializer, asks the subclass for its activity and service class maps, and registers a
 * lifecycle callback that times each stretch of foreground use. The start time and the pending
 * timer are static and guarded by timerLock. A resume either cancels a pending timer or records a
 * new start time. A pause schedules a task that, after 500 ms, sends the elapsed seconds as an
 * event. The site tracker and the Firebase instance are created lazily under the instance lock and
 * then reused.
 */
package app.analytics.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import app.settings.store.AppSettings;
import app.webview.util.Logger;
import app.webview.util.PreferenceUtils;

import core.startup.AppInitializer;

import tracking.site.SiteTracker;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AnalyticsApplication extends Application {

    /**
     * 変数群
     **/
    // ログタグ
    private final static String logTag = AnalyticsApplication.class.getSimpleName();
    // 1回の起動時間計算用
    private static long appStartTime = 0;
    // 1回の起動時間計算用(寿命を活動しているActivityと等しくする)
    private static Timer sessionTimer = null;
    // 1回の起動時間計算用(排他用)
    private final static Object timerLock = new Object();
    /**
     * Created on first call to getExecutor and then reused.
     */
    private ExecutorService executor;
    // GoogleAnalytics SDK Tracker用
    private com.google.android.gms.analytics.GoogleAnalytics gaTracker = null;
    // サイト解析用トラッカー
    private SiteTracker siteTracker = null;
    // Firebase Analytics SDK Tracker用
    private FirebaseAnalytics firebaseAnalytics = null;
    // activityClassMap
    private HashMap<String, Class<?>> activityClassMap = null;
    // serviceClassMap
    private HashMap<String, Class<?>> serviceClassMap = null;
    // タイマー動作用
    private ActivityLifecycleCallbacks lifecycleCallbacks = null;


    public String getPackageUrl() {
        return "https://" + getPackageName();
    }

    public String getTrackingId(){
        return "gx";
    }

    public String getSyncUrl(){
        // Read from the "UrlInfo" section and passed as the second SiteTracker constructor
        // argument.
        return AppSettings.getInstance().getProvider().getSection("UrlInfo").getString("url_docomo_analytics_sync_url");
    }

    public boolean isDebugMode(){
        // Mirrors AppSettings.DEBUG; getSiteTracker copies it into SiteTracker.debug before the
        // first tracker is built.
        if (AppSettings.DEBUG){
            return true;
        }else{
            return false;
        }
    }

    /**
     * アクティビティから指定時に使用して、一元管理させる.
     * @param className クラスのキー
     * @return 見つからない場合は、null
     */
    public Class<?> getActivityClass(final String className) {
        // The map is assigned in onCreate from buildActivityClassMap, so lookups work only after
        // that; a key that is not in the map returns null.
        return activityClassMap.get(className);
    }

    public ExecutorService getExecutor() {
        // One single-thread executor is created on first use and kept, so tasks submitted through
        // it run one at a time in submission order.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    public Class<?> getServiceClass(String className) {
        // Same lookup rules as getActivityClass, using the map from buildServiceClassMap.
        return serviceClassMap.get(className);
    }

    /**
     * 継承されたクラスで、アクティビティのマップを構築・返却する.
     * @return クラスのマップ
     */
    protected abstract HashMap<String, Class<?>> buildActivityClassMap();
    /**
     * 継承されたクラスで、サービスのマップを構築・返却する.
     * @return クラスのマップ
     */
    protected abstract HashMap<String, Class<?>> buildServiceClassMap();

    @Override
    public void onCreate() {
        super.onCreate();

        // create activity tracker instance by you favor.
        if (this.gaTracker == null) {
            // The guard keeps the first instance if onCreate is entered with the field already
            // set.
            this.gaTracker = com.google.android.gms.analytics.GoogleAnalytics.getInstance(this);
        }

        AppInitializer.initialize(this);

        // アクティビティのマップを構築させる.
        this.activityClassMap = this.buildActivityClassMap();

        // サービスのマップを構築させる.
        this.serviceClassMap = this.buildServiceClassMap();

        // 1回の起動時間測定用コールバック登録
        this.lifecycleCallbacks = new ActivityTracker();
        // The callback is kept in a field so onTerminate can unregister this same instance.
        registerActivityLifecycleCallbacks(this.lifecycleCallbacks);

        // The forwarder's constructor runs before this call installs it, so it captures the
        // handler that was the default until now rather than itself.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionForwarder());
    }

    @Override
    public void onTerminate() {
        Logger.logEnter();

        // タイマー動作を止める.
        synchronized (timerLock) {
            if (AnalyticsApplication.sessionTimer != null) {
                // A pending timer is cancelled under the same lock the lifecycle callbacks use, so
                // its task cannot be scheduled to send after termination.
                AnalyticsApplication.sessionTimer.cancel();
                AnalyticsApplication.sessionTimer = null;
            }
        }

        // 1回の起動時間測定用コールバック登録解除
        unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);

        super.onTerminate();
    }

    /**
     * sendEventWithValue
     *   アナリティクス上で時間を送信するためのメソッド
     *
     *   基本のロジック自体は、sendEvent()のメソッドと同じとなる
     *
     * @param context        コンテキスト
     * @param category       カテゴリ
     * @param action         アクション
     * @param label          ラベル
     * @param value          値
     * @param eventName      イベント名(送信先)
     * @param eventAction    アクション(送信先)
     * @param eventLabel     ラベル(送信先)
     * @param eventValue     値(送信先)
     */
    public static void sendEventWithValue(
            final Context context,
            final String category,
            final String action,
            final String label,
            long value,
            final String eventName,
            final String eventAction,
            final String eventLabel,
            long eventValue
        ) {

        ((AnalyticsApplication)context.getApplicationContext()).getSiteTracker();

        // An empty event name ends the call with nothing logged to Firebase.
        if (eventName.length() == 0) {
            return;
        }
        String nActionValue;
        String nLabelValue;
        // Empty action or label become "-" so they still reach the bundle, because
        // buildValueEventBundle drops empty strings; e.g. eventAction "" is sent as action "-".
        if (eventAction.length() == 0) {
            nActionValue = "-";
        } else {
            nActionValue = eventAction;
        }

        if (eventLabel.length() == 0 ) {
            nLabelValue = "-";
        } else {
            nLabelValue = eventLabel;
        }

        /**
         * FireBaseAnalytics
         */
        ((AnalyticsApplication) context.getApplicationContext()).getFirebaseAnalytics().logEvent(
                eventName,
                ((AnalyticsApplication) context.getApplicationContext()).buildValueEventBundle(
                        nActionValue, nLabelValue, eventValue));
        Logger.logDebug(logTag, "send FA: Event: " + eventName + " Action: " + nActionValue + " Label: " + nLabelValue + " Value: " + String.valueOf(eventValue));
    }

    /**
     * sendEvent
     *   アナリティクス上でアクションを遷移させるためのメソッド
     *
     * @param context        コンテキスト
     * @param category       カテゴリ
     * @param action         アクション
     * @param label          ラベル
     * @param eventName      イベント名(送信先)
     * @param eventAction    アクション(送信先)
     * @param eventLabel     ラベル(送信先)
     */
    public static void sendEvent(
            final Context context,
            final String category,
            final String action,
            final String label,
            final String eventName,
            final String eventAction,
            final String eventLabel
    ) {

        ((AnalyticsApplication)context.getApplicationContext()).getSiteTracker();

        // Unlike sendEventWithValue, empty action and label are not replaced here, so
        // buildEventBundle leaves those keys out of the bundle.
        if (eventName.length() == 0) {
            return;
        }

        /**
         * FireBaseAnalytics
         */
        ((AnalyticsApplication)context.getApplicationContext()).getFirebaseAnalytics().logEvent(
                eventName,
                ((AnalyticsApplication) context.getApplicationContext()).buildEventBundle(eventAction, eventLabel));
        Logger.logDebug(logTag, "send FA: Event: " + eventName + " Action: " + eventAction + " Label: " + eventLabel);
    }

    /**
     * sendCampaignEvent
     *   キャンペーン情報付きで値を送信するためのメソッド
     *
     * @param context        コンテキスト
     * @param category       カテゴリ
     * @param action         アクション
     * @param label          ラベル
     * @param value          値
     * @param eventName      イベント名(送信先)
     * @param eventAction    アクション(送信先)
     * @param eventLabel     ラベル(ログ出力用)
     * @param eventValue     値(送信先)
     * @param campaignData   キャンペーン情報(ログ出力用)
     */
    public static void sendCampaignEvent(
            final Context context,
            final String category,
            final String action,
            final String label,
            long value,
            final String eventName,
            String eventAction,
            final String eventLabel,
            long eventValue,
            final String campaignData
    ) {

        ((AnalyticsApplication)context.getApplicationContext()).getSiteTracker();

        // Empty action becomes "-" so it is kept in the bundle; eventName is passed to logEvent
        // without an emptiness check.
        if (eventAction.length() == 0) {
            eventAction = "-";
        }
        // This label value is used only in the debug log below; the sent bundle gets an empty
        // label, which buildValueEventBundle omits, so the event carries action and value only.
        String nLabelValue = eventLabel.length() == 0 ? "-" : eventLabel;

        // ラベルは空で送信する
        ((AnalyticsApplication) context.getApplicationContext()).getFirebaseAnalytics().logEvent(
                eventName,
                ((AnalyticsApplication) context.getApplicationContext()).buildValueEventBundle(
                        eventAction, "", eventValue));
        Logger.logDebug(logTag, "send FA: Event: " + eventName + " Action: " + eventAction + " Label: " + nLabelValue + " Value: " + eventValue + " CampaignData: " + campaignData);
    }

    /*
    * アナリティクスのエンドポイントURL
    * */
    public String getAnalyticsUrl(){
        // Read from the "UrlInfo" section and passed as the first SiteTracker constructor
        // argument.
        return AppSettings.getInstance().getProvider().getSection("UrlInfo").getString("url_docomo_analytics");

    }

    public Integer getSiteId(){

        Integer siteId = 0;
        try {
            // A missing or non-numeric da_idsite yields 0, which reportSiteInfo treats as no site
            // configured.
            siteId =  Integer.valueOf(AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("da_idsite"));
        } catch (NumberFormatException e) {
        }

        return siteId;
    }

    /**
     * サイト解析用トラッカーを取得する. URLが不正な場合はnullを返す.
     */
    public synchronized SiteTracker getSiteTracker() {

        // Built once and then shared; synchronized so concurrent callers see a single tracker. On
        // MalformedURLException null is returned and the field stays null, so the next call tries
        // to build it again.
        if (this.siteTracker == null){
            // The debug flag is set before construction so it applies to the new tracker.
            SiteTracker.debug = this.isDebugMode();
            try {
                this.siteTracker = new SiteTracker(getAnalyticsUrl(), getSyncUrl());

                this.siteTracker.setTrackingId(this.getTrackingId());
                } catch (MalformedURLException e) {
                 return null;
               }
        }
        return this.siteTracker;
    }

    public synchronized FirebaseAnalytics getFirebaseAnalytics() {
        if (this.firebaseAnalytics == null) {
            // Fetched once with the application context and cached for all later calls.
            this.firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        }
        return this.firebaseAnalytics;
    }

    /**
     * サイトIDが設定されている場合に、サイト解析用トラッカーを設定してFirebaseAnalyticsに反映する.
     */
    public void reportSiteInfo() {
        Integer siteId = getSiteId();
        // Site id 0 skips setup entirely, and so does a malformed analytics URL, for which
        // getSiteTracker returns null.
        if (siteId.intValue() != 0) {
            FirebaseAnalytics analytics = ((AnalyticsApplication) getApplicationContext()).getFirebaseAnalytics();
            SiteTracker tracker = ((AnalyticsApplication) getApplicationContext()).getSiteTracker();
            if (tracker == null) {
                return;
            }
            // The tracker is set up with the site id and package URL before its client id is read
            // and set as the Firebase user id.
            tracker.setup(getApplicationContext(), siteId, ((AnalyticsApplication) getApplicationContext()).getPackageUrl());
            analytics.setUserId(tracker.getClientId(getApplicationContext()));
        }
    }

    private Bundle buildEventBundle(String actionValue, String labelValue) {
        Bundle bundle = new Bundle();
        // Null or empty values are left out of the bundle rather than stored as empty strings.
        if (actionValue != null && actionValue.length() != 0) {
            bundle.putString("action", actionValue);
        }
        if (labelValue != null && labelValue.length() != 0) {
            bundle.putString("label", labelValue);
        }
        return bundle;
    }

    private Bundle buildValueEventBundle(String actionValue, String labelValue, long value) {
        Bundle bundle = new Bundle();
        if (actionValue != null && actionValue.length() != 0) {
            bundle.putString("action", actionValue);
        }
        if (labelValue != null && labelValue.length() != 0) {
            bundle.putString("label", labelValue);
        }
        // The value is always put, including 0, unlike action and label.
        bundle.putLong("value", value);
        return bundle;
    }

    /**
     * Only resume and pause do work; the other callbacks return at once.
     */
    private static class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            return;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            return;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Logger.logEnter();

            // Moving from activity A to B pauses A then resumes B; if B resumes within 500 ms the
            // pending timer is cancelled and the original start time kept, otherwise no timer is
            // pending and a new start time is taken.
            synchronized (timerLock) {
                if (AnalyticsApplication.sessionTimer != null) {
                    AnalyticsApplication.sessionTimer.cancel();
                    AnalyticsApplication.sessionTimer = null;
                } else {
                    // 使われていない場合は、起動時間を計算
                    AnalyticsApplication.appStartTime = System.currentTimeMillis();
                    Logger.logDebug(logTag, String.valueOf(appStartTime));
                }
            }

            return;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            return;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            return;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            return;
        }

        @Override
        public void onActivityPaused(final Activity activity) {
            Logger.logEnter();

            synchronized (timerLock) {
                // Only one timer is pending at a time; a further pause while one is pending
                // schedules nothing new.
                if (AnalyticsApplication.sessionTimer == null) {
                    // Held in a local so the task can later clear exactly the timer it belongs to.
                    final Timer timer = new Timer();
                    AnalyticsApplication.sessionTimer = timer;
                    AnalyticsApplication.sessionTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {

                            String category = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("ga_da_category_app_utility_time");
                            String action = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("fa_da_event_app_utility_time");

                            long nowTime = System.currentTimeMillis();
                            // Whole seconds by integer division, e.g. start 1000000 and now
                            // 1045600 gives 45; under one second, e.g. 800 ms, gives 0 and is
                            // rejected below.
                            long value = (nowTime - AnalyticsApplication.appStartTime) / 1000;

                            String acceptaceVersion = PreferenceUtils.getString(activity, "acceptanceVersion");
                            String agreeVersion = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("app_acceptance_version");
                            // 無効な起動時間の場合は送信しない
                            if (AnalyticsApplication.appStartTime == 0 || value <= 0) {
                                Logger.logDebug(logTag, "value is err. value: " + String.valueOf(value) + ", mStartAppTime: " + AnalyticsApplication.appStartTime);

                                // タイマー削除
                                clearSessionTimer(timer);
                                return;
                            }

                            // 受入バージョンチェック
                            if (!agreeVersion.equals(acceptaceVersion)) {
                                Logger.logDebug(logTag, "acceptance is not agree.");

                                // タイマー削除
                                clearSessionTimer(timer);
                                return;
                            }

                            // アナリティクス送信
                            Logger.logDebug(logTag, "sendAnalyticsEvent for App Utility Time. nowTime: " + nowTime + ", mStartAppTime: " + AnalyticsApplication.appStartTime + ", value:" + value);
                            // 1回あたりの起動時間を送信
                            AnalyticsApplication.sendEventWithValue(activity, category, "", "", value, action, "", "", value);

                            // Reset so a later task without a fresh start time from a resume is
                            // rejected by the check above.
                            AnalyticsApplication.appStartTime = 0;

                            // タイマー削除
                            clearSessionTimer(timer);
                        }
                    }, 500); // 500ms 0.5秒 経過後に実行される
                }
            }

            return;
        }

        /**
         * Ends the timer of a pause. A resume may already have cleared the field while the task
         * ran, and a later pause set a new timer, so the field is cleared only while it still
         * holds this timer.
         */
        private static void clearSessionTimer(Timer timer) {
            synchronized (timerLock) {
                // Cancelling ends this timer's thread even when the field already points at a
                // newer timer.
                timer.cancel();
                if (AnalyticsApplication.sessionTimer == timer) {
                    AnalyticsApplication.sessionTimer = null;
                }
            }
        }
    }

    /**
     * キャッチされていないエラーを転送するクラス
     */
    public class UncaughtExceptionForwarder implements Thread.UncaughtExceptionHandler {

        /** 既定のエラー処理 */
        private Thread.UncaughtExceptionHandler defaultHandler;

        /**
         * エラー処理
         */
        private UncaughtExceptionForwarder() {
            // Captured once at construction; in onCreate that happens before this forwarder
            // becomes the default.
            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        /**
         * 　未処理のエラーが発生した場合に、背後のエラー処理に転送する
         * @param t スレッド
         * @param e エラー
         */
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Each uncaught exception is passed on unchanged with its thread.
            this.defaultHandler.uncaughtException(t, e);
        }
    }

}
