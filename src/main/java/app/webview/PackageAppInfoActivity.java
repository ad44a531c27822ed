/*
 * Shows the app information screen when started with SelectedMenu set to appinfo. It adds the
 * inflated layout, sets the header title from the wording settings, and wires both the header back
 * button and the hardware back key to close the screen. A button opens the OSS information
 * activity with SelectedMenu set to oss. With any other extra, or none, the activity stays without
 * content and sends no screen event. All navigation goes through the base class's guarded methods,
 * so repeated taps navigate once.
 */
package app.webview;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nttdocomo.dshopping.R;

import app.analytics.base.AnalyticsApplication;
import app.settings.store.AppSettings;
import app.webview.util.Logger;

/**
 * デフォルト店アプリアプリケーションアクティビィ画面クラス
 * アプリ情報画面クラス
 */
public class PackageAppInfoActivity extends BaseActivity {
    /**
     * TAG
     */
    private static final String TAG = PackageAppInfoActivity.class.getSimpleName();


    /**
    * 生成時のイベントハンドラ
    */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logEnter();

        // Stops here when the settings are not loaded, because the start-up screen has already
        // been started and this activity finished.
        if(redirectToStartUpIfNeeded()) { return; }

        Intent intent = getIntent();
        if (intent != null) {
            final String selectedMenu = intent.getStringExtra("SelectedMenu");
            if (selectedMenu != null) {
                if ("appinfo".equals(selectedMenu)) {
                    setupAppInfoView();

                    // Code 6 selects the version description event keys in trackScreenEvent.
                    trackScreenEvent(6);
                }
            }
        }
    }

    /**
     * 解放時のイベントハンドラ
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 画面遷移制御メソッド（アプリ情報クラス）
     */
    private void closeScreen() {
        Logger.logDebug(TAG, "Change Activity: PackageWebViewActivity.");
        finishSafely();
    }

    /**
     * アプリ情報画面の生成
     */
    private void setupAppInfoView() {
        Logger.logEnter();

        //------------------------------------------------------------------------------
        // アプリ情報画面
        //------------------------------------------------------------------------------
        LayoutInflater inflater = getLayoutInflater();
        // addContentView adds to any existing content rather than replacing it; setContentView is
        // never called on this screen.
        addContentView(inflater.inflate(R.layout.activity_package_menu_app_info, null),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT));

        //------------------------------------------------------------------------------
        // ヘッダー部分の再構築
        //------------------------------------------------------------------------------
        TextView view = (TextView)findViewById(R.id.header_menu_title);
        view.setText(AppSettings.getInstance().getProvider().getSection("WordingInfo")
                .getString("str_app_info_title"));

        // 一覧に戻るボタン
        ImageButton backButton = (ImageButton)findViewById(R.id.header_menu_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Header back and hardware back both go through closeScreen, so either one closes
                // the screen at most once.
                closeScreen();
            }
        });

        //------------------------------------------------------------------------------
        // OSS情報ボタン
        //------------------------------------------------------------------------------
        Button button = (Button)findViewById(R.id.activity_package_menu_app_info_oss_button);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // OSS情報画面へ遷移
                Intent intent = new Intent(baseContext,((AnalyticsApplication)getApplication()).
                        getActivityClass("ActivityOSSInfo"));
                intent.putExtra("SelectedMenu", "oss");

                Logger.logDebug(TAG, "Change Activity: PackageOSSInfoActivity.");

                startActivitySafely(intent);
            }
        });
    }

    /**
     * 戻るボタンクリック処理
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean ret = false;

        switch(keyCode) {
        // BACK

        case KeyEvent.KEYCODE_BACK:
            // Back is consumed here and sent through finishSafely, so repeated presses finish only
            // once.
            closeScreen();
            ret = true;
            break;

        default:
            ret = super.onKeyDown(keyCode, event);
            break;
        }

        return ret;
    }
}
