/*
 * Runs the app launch sequence. It shows a two-second splash dialog while it checks the app
 * version, downloads the whitelist and can ask the ID manager service, through IdManagerLauncher,
 * for an easy-login user agent. The result is recorded in the supportEasyLogin preference. When
 * setup completes it sets readyToLaunch and calls launchNextScreen, which then chooses the
 * tutorial, terms or WebView screen from the launchFlg and acceptanceVersion preferences. A
 * logged-in user skips the splash and all network steps. The Back key is consumed for the whole
 * time this screen is shown.
 */
package app.webview;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.Map;

import com.nttdocomo.dshopping.R;

import app.analytics.base.AnalyticsApplication;
import app.auth.task.IdManagerLauncher;
import app.auth.task.IdManagerResult;
import app.net.webfile.WebFileCallback;
import app.net.webfile.WebFileClient;
import app.net.webfile.WebFileException;
import app.settings.store.AppSettings;
import app.webview.util.AppUtils;
import app.webview.util.BackgroundTask;
import app.webview.util.Logger;
import app.webview.util.PreferenceUtils;
import app.webview.util.VersionParser;

/**
 * スプラッシュとなるActivityの実装をします。
 *
 *
 */
public class StartupActivity extends BaseActivity {

	private static final String	TAG	= StartupActivity.class.getSimpleName();
	// スプラッシュDialog
	private Dialog splashDialog = null;
	// イベントポストのハンドラ
	private Handler handler = null;
	// ダイアログのクローズタイマ
	private Runnable timeoutTask = null;
	// WebFile通信クライアント
	private WebFileClient apiClient = null;
	// 次のActivityへの遷移準備 完了フラグ
	private boolean readyToLaunch = false;
	/**
	 * Holds the default WebView user agent, captured in onCreate before checkAppVersion starts.
	 * setupEasyLogin builds the easy-login agent from it.
	 */
	private String userAgent;

	/**
	 * ホワイトリストを取得します。
	 * 取得後、設定に応じてEasyLogin対応の処理を呼び出します。
	 *
	 */
	private void fetchWhiteList() {
		// ホワイトリストURL取得
		String whiteListUrl = AppSettings.getInstance().getProvider()
				.getSection("UrlInfo").getString("url_get_whitelist");
		// An absent or empty whitelist URL skips the download and runs the same easy-login
		// decision at once, leaving the stored whitelist untouched.
		if (whiteListUrl == null || "".equals(whiteListUrl)) {
			// ★ホワイトリスト情報取得URLが指定されていない
			if ("true".equals(AppSettings.getInstance().getProvider()
					.getSection("ApplicationSettingInfo")
					.getString("dlogin_colaboration_flg"))) {
				// EasyLogin対応の場合
				setupEasyLogin();
			} else {
				// EasyLogin対応ではない場合

				// 設定内容をSharedPreferenceに保存
				PreferenceUtils.putBoolean(baseContext, "supportEasyLogin", false);

				// Set before the call because launchNextScreen checks it, and the splash timer's
				// later call also depends on it.
				readyToLaunch = true;
				// 次のActivityへ遷移を試みる
				launchNextScreen();
			}
		} else {
			// ホワイトリスト取得のバックグランドスレッドを起動
			this.apiClient.download(whiteListUrl, null, new WebFileCallback() {
				@Override
				public void onComplete(String result, WebFileException e) {
					Logger.logEnter(result);
					// A failed download keeps the previous WhiteListInfo contents, and the launch
					// sequence still continues.
					if (e == null) {
						// ホワイトリスト更新処理
						AppSettings.getInstance().getProvider()
								.getSection("WhiteListInfo").reset(result);
					}
					// 破棄済みの画面からは連携も遷移もしない
					if (isDestroyed()) {
						// Returning here leaves readyToLaunch false, so this instance never
						// navigates.
						return;
					}
					if ("true".equals(AppSettings.getInstance().getProvider()
							.getSection("ApplicationSettingInfo")
							.getString("dlogin_colaboration_flg"))) {
						// EasyLogin対応の場合
						setupEasyLogin();
					} else {
						// EasyLogin対応ではない場合

						// 設定内容をSharedPreferenceに保存
						PreferenceUtils.putBoolean(baseContext, "supportEasyLogin", false);

						readyToLaunch = true;
						// 次のActivityへ遷移を試みる
						launchNextScreen();
					}
				}
			});
		}
	}

	/**
	 * EasyLogin対応のためID Managerと連携する準備をします。
	 *
	 */
	private void setupEasyLogin() {

		// サービスキーの取得
		final String serviceKey = AppSettings.getInstance().getProvider()
				.getSection("ApplicationSettingInfo")
				.getString("service_key");

		// ユーザーエージェントの取得
		final String easyUserAgent = AppSettings.getInstance()
				.buildUserAgent(this, userAgent);

		// Without both values the ID manager service cannot be queried, so easy login is recorded
		// as unsupported and the launch proceeds without starting the background task.
		if (serviceKey == null || serviceKey.length() == 0
				|| easyUserAgent == null || easyUserAgent.length() == 0) {
			Logger.logDebug(TAG, "Fail Link ID Manager by Not setting value.");

			// 設定内容をSharedPreferenceに保存
			PreferenceUtils.putBoolean(baseContext, "supportEasyLogin", false);

			readyToLaunch = true;
			// 次のActivityへ遷移を試みる
			launchNextScreen();
			return;
		}

		// ID Managerがインストールされているか確認
		if (IdManagerLauncher.getVersionCode(this) == 0) {
			Logger.logDebug(TAG, "Not Install ID Manager.");

			// 設定内容をSharedPreferenceに保存
			PreferenceUtils.putBoolean(baseContext, "supportEasyLogin", false);

			readyToLaunch = true;
			// 次のActivityへ遷移を試みる
			launchNextScreen();
			return;
		}

		// バックグラウンドタスクの起動
		BackgroundTask<Void, IdManagerResult> bgTask = new BackgroundTask<Void, IdManagerResult>(
				baseContext.getApplicationContext()) {

			// checkService can throw InterruptedException, so the call runs in the background
			// task. Either caught exception leaves getResult null, which onPostExecute treats as a
			// failed link.
			@Override
			protected IdManagerResult doInBackground(Void... params) {
				// ID ManagerからUserAgent情報を取得
				IdManagerResult getResult = null;
				try {
					Logger.logDebug(TAG, new StringBuffer()
							.append("servicekey: ").append(serviceKey)
							.append(" useragent: ").append(easyUserAgent)
							.toString());
					IdManagerLauncher launcher = new IdManagerLauncher(
							StartupActivity.this);

					getResult = launcher.checkService(serviceKey,
							easyUserAgent, 1, 4,
							StartupActivity.this);
				} catch (RemoteException e) {
					// 取得失敗時は null を返す
				} catch (InterruptedException e) {
					// 取得失敗時は null を返す
				}

				return getResult;
			}

			// Easy login is enabled only when the result code is "00" and the detail contains
			// DCMauthoption. Every other outcome, including a null result or a null code, writes
			// supportEasyLogin as false.
			@Override
			protected void onPostExecute(IdManagerResult result) {
				if (result != null && result.getResultCode() != null) {
					if ("00"
							.equals(result.getResultCode().toString())) {
						String postUserAgent = result.getDetail();

						// ユーザーエージェント取得結果のご確認
						if (postUserAgent != null
								&& postUserAgent.contains("DCMauthoption")) {
							Logger.logDebug(TAG,
									new StringBuffer()
											.append("Success Create Easy Login UserAgent. userAgent: ")
											.append(postUserAgent).toString());
							// The stored value is the detail with every occurrence of
							// easyUserAgent removed. When the detail is easyUserAgent followed by
							// an appended token, only that token is kept.
							Logger.logDebug(
									TAG,
									new StringBuffer()
											.append("Save UserAgent: ")
											.append(postUserAgent.replace(
													easyUserAgent, ""))
											.toString());

							// ユーザーエージェントを保存
							AppSettings.getInstance().setEasyLogin(postUserAgent.replace(easyUserAgent, ""));

							// 設定内容をSharedPreferenceに保存
							PreferenceUtils.putBoolean(baseContext, "supportEasyLogin", true);

						} else {
							// ID Manager側が対応していないため、連携失敗とする
							Logger.logDebug(TAG,
									"Not Support Easy Login by ID Manager Version.");

							// 設定内容をSharedPreferenceに保存
							PreferenceUtils.putBoolean(baseContext, "supportEasyLogin", false);
						}

					} else {
						Logger.logDebug(TAG, "Fail Link ID Manager.");

						// 設定内容をSharedPreferenceに保存
						PreferenceUtils.putBoolean(baseContext, "supportEasyLogin", false);
					}
				} else {
					Logger.logDebug(TAG, "Fail Link ID Manager.");

					// 設定内容をSharedPreferenceに保存
					PreferenceUtils.putBoolean(baseContext, "supportEasyLogin", false);
				}

				// Reached on every outcome of the task, so the launch continues whether or not
				// easy login succeeded.
				readyToLaunch = true;
				// 次のActivityへ遷移を試みる
				launchNextScreen();
			}
		};
		// execute returns at once. If the splash timer fires before onPostExecute, navigation
		// waits until this task sets readyToLaunch.
		bgTask.execute();
	}

	/**
	 * スプラッシュのタイマをキャンセルし、スプラッシュを閉じます。
	 *
	 */
	private void cancelSplash() {
		// Locks on baseContext, the same monitor the timer Runnable holds, so this dismissal and
		// the timer's dismissal do not interleave.
		synchronized (baseContext) {
			if (handler != null) {
				// Removing the pending Runnable stops the timer from firing after onDestroy.
				// Nulling the handler makes a repeated call skip this block.
				handler.removeCallbacks(timeoutTask);
				handler = null;
				timeoutTask = null;
			}
			if (splashDialog != null) {
				// Dismissing here keeps the dialog from outliving its activity window.
				splashDialog.dismiss();
				splashDialog = null;
			}
		}
	}

	/**
	 * 次のActivityへ画面遷移します。
	 */
	private void launchNextScreen() {

		// Navigation waits on two conditions: the splash must already be dismissed (splashDialog
		// null) and the setup chain must have set readyToLaunch. Both the splash timer and every
		// setup exit call this, so whichever finishes last performs the single transition. A
		// destroyed instance never navigates.
		if (isDestroyed() || splashDialog != null || !readyToLaunch) {
			return;
		}

		Intent intent = null;
		boolean flg = PreferenceUtils.getBoolean(baseContext, "launchFlg");
		final String oldVer = PreferenceUtils.getString(baseContext, "acceptanceVersion");

		// There are four outcomes. If the flag is off and the terms version changed, the tutorial
		// opens when tutorial_display_flg is "true", otherwise the terms screen. If the flag is
		// off and the version is unchanged, TermsActivity2.acceptAndLaunch takes over. If the flag
		// is on and the version changed, the terms screen opens. If the flag is on and the version
		// is unchanged, site info is reported and the WebView opens.
		if (!flg) {
			// 起動フラグが立っていない場合
			if (AppUtils.isAcceptanceVersionChanged(oldVer)) {
				// 規約バージョンが更新されている場合
				if ("true".equals(AppSettings.getInstance().getProvider()
						.getSection("ApplicationSettingInfo")
						.getString("tutorial_display_flg"))) {
					// チュートリアル表示の指定あり
					// チュートリアル画面を開く
					intent = new Intent(
							baseContext,
							((AnalyticsApplication) getApplication())
									.getActivityClass("ActivityTutorial"));
				} else {
					// チュートリアル表示の指定なし
					// 規約画面を開く
					intent = new Intent(
							baseContext,
							((AnalyticsApplication) getApplication())
									.getActivityClass("ActivityTerms"));
				}
			} else {
				// 規約バージョンが更新されていない場合
				TermsActivity2.acceptAndLaunch(this);
				// Returns without starting an intent here, because acceptAndLaunch receives this
				// activity and handles the transition.
				return;
			}
		} else {
			// 起動フラグが立っている場合
			if (AppUtils.isAcceptanceVersionChanged(oldVer)) {
				// 規約バージョンが更新されているので、
				// 規約画面を開く
				intent = new Intent(
						baseContext,
						((AnalyticsApplication) getApplication())
								.getActivityClass("ActivityTerms"));
			} else {
				// 規約バージョンが更新されていなければ、
				// WebView画面を開く
				// siteインフォレポート
				((AnalyticsApplication) getApplication()).reportSiteInfo();
				intent = new Intent(
						baseContext,
						((AnalyticsApplication) getApplication())
								.getActivityClass("ActivityWebView"));
			}
		}

		// Every branch that reaches this line has set intent. Only the acceptAndLaunch branch
		// returns earlier.
		startActivityAndFinish(intent);
	}

	/**
	 * Returning true for Back consumes the key, so the user cannot leave during the splash and
	 * setup. Other keys keep their default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return true;

		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * A new intent delivered to this instance only retries navigation. The incoming intent is not
	 * read and the setup chain is not restarted.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		launchNextScreen();
	}

	/**
	 * スプラッシュを開始します。
	 * 2秒後にスプラッシュを閉じ、次の画面への遷移を試みます。
	 */
	private void showSplash() {
		Logger.logEnter();

		// スプラッシュ画像の表示
		splashDialog = new Dialog(baseContext, android.R.style.Theme_Translucent_NoTitleBar);
		splashDialog.setContentView(R.layout.activity_package_splash);
		// Not cancelable, so Back cannot close the splash before the timer does.
		splashDialog.setCancelable(false);
		splashDialog.show();

		// スプラッシュ開始（カウントダウンの開始）
		handler = new Handler(Looper.myLooper());
		// n秒後に画面遷移
		handler.postDelayed(timeoutTask = new Runnable() {
			// The Runnable is also stored in timeoutTask so that cancelSplash can remove it from
			// handler.
			@Override
			public void run() {
				// スプラッシュを閉じて画面遷移を試みる
				synchronized (baseContext) {
					if (splashDialog != null) {
						splashDialog.dismiss();
						splashDialog = null;
					}
					// Nulling splashDialog first lets launchNextScreen pass its splash check. If
					// setup is still running it returns, and setup's own later call navigates.
					launchNextScreen();
				}
			}
		}, 2000);		// スプラッシュ表示開始から次画面に遷移する時間(msec)
	}

	/**
	 * ライフサイクルコール
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the base class redirects to startup, no splash, version check or setup is started.
		if (redirectToStartUpIfNeeded()) {
			return;
		}

		// ログイン中の場合、スプラッシュを表示しない
		if (AppSettings.getInstance().isLoginFlag()) {
			// Clearing the splash and marking ready meet both launchNextScreen conditions at once,
			// so a logged-in start navigates immediately without the version check, whitelist or
			// easy-login setup.
			splashDialog = null;
			readyToLaunch = true;
			launchNextScreen();
			return;
		}

		// スプラッシュ画面セット
		setContentView(R.layout.activity_package_startup);
		// スプラッシュの開始
		showSplash();

		// アプリ起動Google Analitics送信
		String lastSendSdkGa = PreferenceUtils.getString(baseContext,
				"lastSendLaunchAppGa");
		String oldVer = PreferenceUtils.getString(baseContext,
				"acceptanceVersion");
		// The launch event is sent only while lastSendLaunchAppGa is empty and the terms version
		// is unchanged. Storing the app version afterwards makes later starts skip it.
		if ("".equals(lastSendSdkGa) && !AppUtils.isAcceptanceVersionChanged(oldVer)) {
			trackScreenEvent(2);
			// 送信したアプリのバージョン情報を更新
			PreferenceUtils.putString(baseContext, "lastSendLaunchAppGa", AppUtils.getAppVersion(baseContext));
		}

		// AppVersion ApiClientの生成
		apiClient = new WebFileClient(baseContext);

		// A temporary WebView supplies the platform default user agent for setupEasyLogin and is
		// destroyed right after it is read.
		WebView webView = new WebView(this);
		userAgent = webView.getSettings().getUserAgentString();
		webView.destroy();

		// Must come after apiClient and userAgent are assigned, since the check downloads with
		// apiClient and its chain can reach setupEasyLogin, which reads userAgent.
		checkAppVersion();

		Logger.logEnter();
	}

	/**
	 * アプリバージョンをチェックし、更新が不要であればホワイトリスト取得へ進みます。
	 */
	private void checkAppVersion() {
		final String urlGetAppVersion = AppSettings.getInstance()
				.getProvider().getSection("UrlInfo")
				.getString("url_get_app_version");
		// A missing or empty version URL skips the check and goes straight to fetching the
		// whitelist.
		if (urlGetAppVersion != null && !"".equals(urlGetAppVersion)) {
			// アプリバージョン取得APIの呼び出し
			this.apiClient.download(
					urlGetAppVersion,
					null,
					// ハンドラ
					new WebFileCallback() {
						@Override
						public void onComplete(String result, WebFileException e) {
							Logger.logEnter(result);
							// 破棄済みの画面にはダイアログを出さず、次の処理へも進まない
							if (isDestroyed()) {
								return;
							}
							if (e == null) {
								Map<?, ?> params = VersionParser
										.parseVersionMap(result);
								// The parsed map's "SHA2" entry is read as the latest version. If
								// it is absent or empty, the update check is skipped.
								final String latestVersion = (String) params.get("SHA2");
								if (latestVersion == null
										|| "".equals(latestVersion)) {
									// ホワイトリスト取得を開始する
									fetchWhiteList();
								} else {
									// バージョンチェック
									if (AppUtils.isNewerThanAppVersion(
											baseContext, latestVersion)) {
										// アプリ更新ダイアログ表示
										Logger.logDebug(
												TAG,
												"Need application update. latest app is :"
														+ latestVersion);
										// When an update is required the sequence stops here.
										// Neither dialog button calls fetchWhiteList, so
										// readyToLaunch stays false and this activity does not
										// navigate.
										String title = AppSettings
												.getInstance().getProvider()
												.getSection("WordingInfo")
												.getString(
														"str_dialog_update_title");
										String body = AppSettings
												.getInstance()
												.getProvider()
												.getSection("WordingInfo")
												.getString(
														"str_dialog_update_body");
										String btnTxt = AppSettings
												.getInstance()
												.getProvider()
												.getSection("WordingInfo")
												.getString(
														"str_dialog_update_positive_btn");
										showAlertDialog(
												baseContext,
												title,
												body,
												"",
												btnTxt,
												new ConfirmDialogListener() {
													@Override
													public boolean onPositive(
															DialogInterface di) {
														// ネイティブアプリ更新促し対応

														String url = AppSettings
																.getInstance()
																.getProvider()
																.getSection(
																		"UrlInfo")
																.getString(
																		"url_google_play_store");
														Intent intent = new Intent(
																Intent.ACTION_VIEW,
																Uri.parse(url));
														// After the store link is opened, the same dialog is
														// shown again with this listener, so the user is
														// prompted again on return.
														startActivitySafely(intent);

														// 更新ダイアログを再表示する
														showAlertDialog(
																baseContext,
																title,
																body,
																"",
																btnTxt, this);

														return true;
													}

													@Override
													public boolean onNegative(
															DialogInterface di) {
														return true;
													}
												});
									} else {
										// ホワイトリスト取得を開始する
										Logger.logDebug(
												TAG,
												"No need application update. latest app is :"
														+ latestVersion);

										fetchWhiteList();
									}
								}
							} else {
								// エラーダイアログ表示

								String title = null;
								// The wording depends on connectivity: with no network the
								// out-of-range texts are used, otherwise the API error texts.
								String body = null;
								String btnTxt = null;

								// ネットワーク接続確認
								if (!AppUtils.isNetworkConnected(baseContext)) {
									// ネットワークに接続していない場合の表示
									title = AppSettings
											.getInstance()
											.getProvider()
											.getSection("WordingInfo")
											.getString(
													"str_dialog_get_versionup_out_of_range_err_title");
									body = AppSettings
											.getInstance()
											.getProvider()
											.getSection("WordingInfo")
											.getString(
													"str_dialog_get_versionup_out_of_range_err_body");
									btnTxt = AppSettings
											.getInstance()
											.getProvider()
											.getSection("WordingInfo")
											.getString(
													"str_dialog_get_versionup_out_of_range_err_positive_btn");
								} else {
									// Api異常の場合の表示
									title = AppSettings
											.getInstance()
											.getProvider()
											.getSection("WordingInfo")
											.getString(
													"str_dialog_get_versionup_err_title");
									body = AppSettings
											.getInstance()
											.getProvider()
											.getSection("WordingInfo")
											.getString(
													"str_dialog_get_versionup_err_body");
									btnTxt = AppSettings
											.getInstance()
											.getProvider()
											.getSection("WordingInfo")
											.getString(
													"str_dialog_get_versionup_err_positive_btn");
								}

								// ボタン押下でバージョンチェックをやり直す
								showAlertDialog(baseContext, title, body, "",
										btnTxt, new ConfirmDialogListener() {
											// Retrying runs checkAppVersion from the start, so
											// each further failure shows another dialog until a
											// download succeeds.
											@Override
											public boolean onPositive(
													DialogInterface di) {
												// 再度チェックするようにする
												checkAppVersion();
												return true;
											}

											@Override
											public boolean onNegative(
													DialogInterface di) {
												return true;
											}
										});
							}
						}
					});
		} else {
			// ホワイトリスト取得へ進む
			fetchWhiteList();
		}
	}

	/**
	 * ライフサイクルコール
	 */
	@Override
	protected void onDestroy() {
		Logger.logEnter();

		// Cancelling before super.onDestroy removes the pending timer and dismisses the splash
		// while the window is still attached.
		cancelSplash();
		super.onDestroy();
	}

}
