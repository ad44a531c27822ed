/*
 * Shows a login prompt screen with a header logo and two buttons. Each button stores a destination
 * URL in the shared AppSettings ConfigValues and then replaces this screen with the WebView
 * activity. onCreate builds the view only when redirectToStartUpIfNeeded returns false, then
 * places the logo at the configured position and wires the buttons. onResume closes the screen
 * whenever AppSettings reports a login, so the screen does not stay open once the login flag is
 * set.
 */
package app.webview;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.nttdocomo.dshopping.R;

import app.analytics.base.AnalyticsApplication;
import app.settings.store.AppSettings;
import app.settings.store.ConfigValues;
import app.webview.util.Logger;

/**
 * ログイン誘導画面のActivityです。
 *
 *
 */
public class LoginLeadingActivity2 extends BaseActivity {

	private static final String	TAG	= LoginLeadingActivity2.class.getSimpleName();

	/**
	 * インテントを新たに生成し、WebView画面へ遷移します。
	 */
	private void openWebView() {
		// The WebView activity class is looked up by name through the application, which must be
		// an AnalyticsApplication or the cast throws ClassCastException.
		Intent intent = new Intent(
				baseContext,
				((AnalyticsApplication) this.getApplication())
						.getActivityClass("ActivityWebView"));
		startActivityAndFinish(intent);
	}

	/**
	 * ボタンを設定します。ログインするボタンとログインせずに見るボタンの押下時に、
	 * 遷移先URLを設定して openWebView します。
	 */
	private void setupButtons() {

		// ------------------------------------
		// 画面上の各パーツの設定
		// ------------------------------------
		// ログインするボタンのセット
		findViewById(R.id.activity_package_login_leading_button)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// d-loginの画面を開く
						ConfigValues parameter = AppSettings.getInstance()
								.getInfo();
						// Both buttons write the shared ConfigValues before opening the WebView,
						// which reads the destination from launchUrl with mode "launchNormal".
						parameter.launchKind = "launchNormal";
						parameter.launchUrl = AppSettings.getInstance()
								.getProvider().getSection("UrlInfo")
								.getString("url_dlogin");
						// Writing the object back with setInfo keeps the update in AppSettings
						// whether or not getInfo returned the stored instance.
						AppSettings.getInstance().setInfo(parameter);

						openWebView();
					}
				});

		// ------------------------------------
		// ログインせずに見るボタンのセット
		// ------------------------------------
		findViewById(R.id.activity_package_login_leading_skip)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// サービストップ画面を開く
						ConfigValues parameter = AppSettings.getInstance()
								.getInfo();
						parameter.launchKind = "launchNormal";
						// Only the settings key differs from the login button: this one selects
						// the service top page instead of the login page.
						parameter.launchUrl = AppSettings.getInstance()
								.getProvider().getSection("UrlInfo")
								.getString("url_webview_home_top_server");
						AppSettings.getInstance().setInfo(parameter);

						openWebView();
					}
				});
	}

	/**
	 * ロゴのセットと表示場所を設定します。
	 *
	 */
	private void setupLogo() {
		Logger.logEnter();

		// If the layout lacks this id, findViewById yields null, and applyLogoPosition then logs
		// an error and returns.
		ImageButton logo = (ImageButton) findViewById(R.id.header_no_menu_service_logo);
		// ロゴ位置
		String displayPos = AppSettings.getInstance().getProvider()
				.getSection("ApplicationSettingInfo")
				.getString("service_logo_display");

		// The margin is given in dp and converted to pixels inside applyLogoPosition.
		applyLogoPosition(displayPos, logo, 8);
	}

	/**
	 * ロゴイメージと表示場所を設定します。
	 *
	 * @param displayPos
	 *            ロゴの表示位置
	 * @param logo
	 *            ロゴ画像
	 * @param margin
	 *            マージン
	 */
	private void applyLogoPosition(String displayPos, ImageButton logo,
			int margin) {
		Logger.logEnter(displayPos);

		if (logo == null) {
			Logger.logError(TAG, "ImageButton is null.");
			return;
		}
		// The cast requires the logo's parent to be a RelativeLayout, because the alignment rules
		// added below only apply there.
		RelativeLayout.LayoutParams layoutPrams = (RelativeLayout.LayoutParams) logo
				.getLayoutParams();

		// dpをpxに変換
		float density = getResources().getDisplayMetrics().density;
		// Rounds dp to the nearest pixel: 8 dp at density 1.5 gives 12 + 0.5 = 12.5, which
		// truncates to 12 px.
		int marginInPx = (int) (margin * density + 0.5f);
		// A null displayPos throws NullPointerException in this switch, so the setting must be
		// present. Values other than the four listed leave the layout unchanged.
		switch (displayPos) {
		case "LEFT":
			layoutPrams.setMargins(marginInPx, 0, 0, 0);
			layoutPrams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			break;
		case "RIGHT":
			layoutPrams.setMargins(0, 0, marginInPx, 0);
			layoutPrams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;
		case "CENTER":
			layoutPrams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			break;
		// DISABLE hides the logo but keeps its space, because it uses INVISIBLE rather than GONE,
		// and it adds no alignment rule before falling into default.
		case "DISABLE":
			logo.setVisibility(View.INVISIBLE);
		default:
			break;
		}
		// Reassigning the params makes the view lay out again with the new margins and rules.
		logo.setLayoutParams(layoutPrams);
	}

	// --------------------------------
	// ライフサイクル系
	// --------------------------------

	/**
	 * ライフサイクルコール
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logEnter();

		if (redirectToStartUpIfNeeded()) {
			return;
		}

		// XMLでUIを設定
		setContentView(R.layout.activity_package_login_leading);

		// ロゴとボタンのセット
		setupLogo();
		// The buttons are wired after setContentView so that findViewById can resolve their ids.
		setupButtons();

		// 画面表示イベントの送信
		trackScreenEvent(0);
	}

	/**
	 * ログイン済みの場合は本画面を閉じます。
	 *
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// The login check runs on every resume, so a login completed while this screen was paused
		// closes it.
		super.onResume();
		Logger.logEnter();

		// ログイン済みの場合のみ
		if (AppSettings.getInstance().isLoginFlag()) {
			// 本画面を閉じる
			finish();
		}
	}

}
