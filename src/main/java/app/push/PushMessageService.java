/*
 * Receives Firebase data messages and turns them into notifications that, when tapped, launch the
 * app's startup activity with the push URL, message ID and receive time. onMessageReceived reads
 * the four payload keys named in settings and fills defaults for a missing title, URL or message
 * ID. It calls showNotification only when the body is non-empty. onNewToken clears the cached
 * registration token and queues RegistrationService, but only once the stored acceptance version
 * matches the configured one.
 */
package app.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nttdocomo.dshopping.R;

import java.util.Map;

import app.analytics.base.AnalyticsApplication;
import app.settings.store.AppSettings;
import app.webview.util.AppUtils;
import app.webview.util.CryptoUtils;
import app.webview.util.Logger;
import app.webview.util.PreferenceUtils;

public class PushMessageService extends FirebaseMessagingService {

	private static final String TAG = PushMessageService.class.getSimpleName();

	/**
	 * Notificationを表示する。
	 * @param pushTitle プッシュ通知のタイトル
	 * @param pushMessage プッシュ通知のメッセージ
	 * @param pushURL 起動URL
	 * @param pushMessageID プッシュ通知のメッセージID
	 */
	private void showNotification(final String pushTitle, String pushMessage, String pushURL, String pushMessageID){
		
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing startup activity instance to the top by
		// finishing the activities above it, instead of stacking another.
		Intent intent = new Intent(this, ((AnalyticsApplication)getApplication()).getActivityClass("ActivityStartUp"));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("PushURL", pushURL);
		intent.putExtra("PushMessageID", pushMessageID);
		intent.putExtra("PushReceivedTime", (String.valueOf(System.currentTimeMillis())));

		// This one value serves as both the PendingIntent request code and the notification id.
		// Distinct values keep earlier notifications on screen and stop FLAG_UPDATE_CURRENT from
		// overwriting their extras.
		int requestCode = CryptoUtils.randomNumber();

		PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode , intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			// From API 26 a notification needs an existing channel, so the channel is created
			// first and its id is read from push_setting_channel_id.
			AppUtils.createPushChannel(this);

			String channelId = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("push_setting_channel_id");

			notification = new Notification.Builder(this, channelId)
					.setSmallIcon(R.mipmap.icn_notification)
					.setContentTitle(pushTitle)
					.setContentText(pushMessage)
					.setAutoCancel(true)
					.setContentIntent(pendingIntent)
					.build();
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setSmallIcon(R.mipmap.icn_notification);
			builder.setContentTitle(pushTitle);
			builder.setContentText(pushMessage);
			builder.setAutoCancel(true);
			builder.setContentIntent(pendingIntent);
			notification = builder.build();
		}
		manager.notify(requestCode, notification);
	}

	/**
	 * メッセージを受信
	 * @param remoteMessage 受信メッセージ
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		String from = remoteMessage.getFrom();
		Map<String, String> data = remoteMessage.getData();
		Logger.logEnter(from);

		AppUtils.initSettings(this);
		// The payload key names come from settings, so each lookup below returns null when the
		// configured key is absent from the data map.
		String titleKey = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("push_server_key_title");
		String messageKey = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("push_server_key_body");
		String urlKey = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("push_server_key_url");
		String messageIdKey = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("push_server_key_msgid");

		// Push通知のタイトル、メッセージ、起動先URL、MessageIDの取得
		String pushTitle = data.get(titleKey);
		String pushMessage = data.get(messageKey);
		String pushURL = data.get(urlKey);
		String pushMessageID = data.get(messageIdKey);

		Logger.logDebug(TAG, "Received Push message from: " + from);

		// タイトルがnullの場合はアプリ名
		if(null == pushTitle || "".equals(pushTitle)){
			pushTitle = getResources().getString(R.string.app_name);
		}

		// Empty URLs, and those in which Uri.parse finds no scheme such as a bare "shop/item"
		// path, are replaced by the configured webview home URL.
		if(null == pushURL || "".equals(pushURL)) {
			//起動先URLが指定されていない場合はwebviewホームにする
			pushURL = AppSettings.getInstance().getProvider().getSection("UrlInfo").getString("url_webview_home_top_server");
		} else {
			Uri url = Uri.parse(pushURL);
			if (null == url.getScheme()) {
				Logger.logError(TAG, "Pushed url doesn't have scheme." + from);
				//不正なURLの場合はwebviewホームにする
				pushURL = AppSettings.getInstance().getProvider().getSection("UrlInfo").getString("url_webview_home_top_server");
			}
		}

		//messageIDがnullの場合は空文字に設定
		if(null == pushMessageID) {
			pushMessageID = "";
		}

		// A message with no body shows nothing, even when a title and URL are present.
		if(pushMessage != null && !"".equals(pushMessage)) {
			showNotification(pushTitle, pushMessage, pushURL, pushMessageID);
		}
	}


	@Override
	public void onNewToken(String token) {
		Logger.logEnter();

		AppUtils.initSettings(this);
		String acceptanceVersionKey = "acceptanceVersion";
		String acceptanceVersion = PreferenceUtils.getString(this, acceptanceVersionKey);
		String defaultAcceptVersion = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("app_acceptance_version");

		// Only a stored acceptance version equal to the configured app_acceptance_version allows
		// the reset; an unset or different one leaves the cached token as is.
		if(!defaultAcceptVersion.equals(acceptanceVersion)){
			Logger.logDebug(TAG, "Not reset Token by not agree accept version.");
			return;
		}

		// Emptying both keys makes RegistrationService fetch and store the new token before
		// registering it.
		PreferenceUtils.putString(this, "registrationId", "");
		PreferenceUtils.putString(this, "registrationVersion", "");

		RegistrationService.enqueueRegistration(this, new Intent(this, ((AnalyticsApplication)getApplication()).getServiceClass("ServiceRegistration")));
	}
}
