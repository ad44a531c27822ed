/*
 * Builds the terms-of-use screen at runtime from a bundled XML resource and records the user's
 * agreement. parseTermsXml walks the XML with a pull parser and passes start and end tags to
 * handleStartTag and handleEndTag. Those keep the parse state in instance fields: which term is
 * open, which element's text to capture, and a shared title and span builder that end tags flush
 * into views and then clear. The main term fills fixed views. Each sub term inflates its own view,
 * which is added only when it has a title and a top body, and bar lists become collapsible rows.
 * acceptAndLaunch is static and shared with the tutorial screen; it saves the agreement, sends
 * measurements and moves to the next screen.
 */
package app.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nttdocomo.dshopping.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.analytics.base.AnalyticsApplication;
import app.push.BackupService;
import app.push.OpenNotificationService;
import app.settings.store.AppSettings;
import app.settings.store.ConfigValues;
import app.webview.util.AppUtils;
import app.webview.util.Logger;
import app.webview.util.PreferenceUtils;

/**
 * 利用規約Activity クラス
 */
public class TermsActivity2 extends BaseActivity {

    /**
     * 利用規約数
     */
    private int subTermCount = 0;

    /**
     * 現在のタグ名
     */
    private String currentTag = "";

    /**
     * 取得要否キー
     */
    private String pendingKey = "";

    /**
     * 取得要否要素
     */
    private String pendingTextKey = "";

    /**
     * 項目種別
     */
    private String contentKind = "";

    /**
     * サブ親ビュー
     */
    private LinearLayout subContainer = null;

    /**
     * サブビュー
     */
    private LinearLayout currentSubView = null;

    /**
     * 利用規約タイトル
     */
    private String termTitle = "";

    /**
     * 利用規約本文
     */
    private SpannableStringBuilder bodyText = new SpannableStringBuilder();

    /**
     * アプリ詳細URL一時保存ワーク
     */
    private String pendingUrlText = "";

    /**
     * onCreate処理
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 親クラスの処理
        super.onCreate(savedInstanceState);

        Logger.logEnter();

        // When redirectToStartUpIfNeeded returns true, onCreate returns before any layout is set,
        // so none of the views used below exist.
        if (redirectToStartUpIfNeeded()) {
            return;
        }

        // レイアウト
        setContentView(R.layout.activity_package_terms);

        // パラメータの利用規約の状態取得
        int termsState = getIntent().getIntExtra("TermsState", 0);

        // ヘッダーの表示
        setupHeader(termsState);

        // ボタンの設定
        setupAgreementButton(termsState);

        // 各利用規約情報の設定
        parseTermsXml();

        // 状態が1の場合は画面計測
        if (termsState == 1) {
            // State 1 is measured on entry; other states are measured when the agree button is
            // pressed, inside acceptAndLaunch.
            trackScreenEvent(5);
        }

        Logger.logLeave();
    }

    /**
     * 同意ボタンの設定
     */
    private void setupAgreementButton(int termsState) {
        // リスナの登録
        findViewById(R.id.activity_package_terms_agreement_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // 次の画面へ遷移させる
                acceptAndLaunch(TermsActivity2.this);
            }
        });

        // 状態が1の場合は、下部のフッターを非表示
        if (1 == termsState) {
            // Only state 1 hides the footer. Every other value shows it, including the default 0
            // when the extra is missing.
            findViewById(R.id.activity_package_terms_footer).setVisibility(View.GONE);
        } else {
            findViewById(R.id.activity_package_terms_footer).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 利用規約同意時の処理<br>
     * 起動済みフラグ、利用規約バージョンを保存し、次の画面へ遷移する
     *
     * @param context コンテキスト
     */
    public static void acceptAndLaunch(Context context) {
        // 起動済みフラグの取得
        boolean isLaunched = PreferenceUtils.getBoolean(context, "launchFlg");

        // 起動済みのフラグを保存
        PreferenceUtils.putBoolean(context, "launchFlg", true);

        // プリファレンスの利用規約バージョンをここで更新
        PreferenceUtils.putString(context, "acceptanceVersion",
                AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("app_acceptance_version"));

        // バックアップ要求
        BackupService.requestBackup(context);

        // 利用規約合意後にサイト情報更新
        ((AnalyticsApplication) context.getApplicationContext()).reportSiteInfo();

        // 初回起動時の場合
        if (!isLaunched) {
            // 設定値を取得
            ConfigValues info = AppSettings.getInstance().getInfo();

            // 起動処理がプッシュ通知の場合はOpen通知送信サービスの起動
            if ("launchPush".equals(info.launchKind)) {
                // Open通知送信サービス起動
                Class<?> clsOpen = ((AnalyticsApplication) context.getApplicationContext()).getServiceClass("ServiceOpenNotification");
                // The open notification carries the message id, received time and open time
                // captured by the launch screen; the stored service id is not sent.
                Intent openIntent = new Intent(context, clsOpen);
                openIntent.putExtra("PushMessageID", info.pushMessageId);
                openIntent.putExtra("PushReceivedTime", info.pushReceivedTime);
                openIntent.putExtra("PushOpenTime", info.pushOpenTime);
                OpenNotificationService.enqueueOpenNotification(context, openIntent);
            }

            // 通常起動時のURLを設定値に再セット
            info.launchKind = "launchNormal";
            // Resetting to a normal launch with the home URL keeps push handling from running
            // again when the shared info is read later.
            info.launchUrl = AppSettings.getInstance().getProvider().getSection("UrlInfo").getString("url_webview_home_top_server");
            // The launch measurement below runs only for BaseActivity contexts that are not a
            // StartupActivity. It brackets events 2 and 3 and records the app version under
            // lastSendLaunchAppGa between them.
            AppSettings.getInstance().setInfo(info);

            // LAUNCH_APP計測
            if ((context instanceof BaseActivity) && !(context instanceof StartupActivity)) {
                // LAUNCH_APP計測
                ((BaseActivity) context).trackScreenEvent(2);

                // 送信済みアプリバージョンを更新
                PreferenceUtils.putString(context, "lastSendLaunchAppGa", AppUtils.getAppVersion(context));

                //LAUNCH_APP計測終了
                ((BaseActivity) context).trackScreenEvent(3);
            }
        }

        // 利用規約起動時の計測は、利用規約合意押下時
        if (context instanceof TermsActivity2) {
            // 利用規約GA計測
            ((BaseActivity) context).trackScreenEvent(5);
        }

        // dlogin
        Intent intent;
        // isLaunched was read before launchFlg was set to true, so it still tells whether this is
        // the first agreement. The login lead screen comes next only then, and only when the
        // setting is exactly the string true.
        if (!isLaunched && "true".equals(AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("dlogin_display_flg"))) {
            Class<?> activityLoginLeading = ((AnalyticsApplication) context.getApplicationContext()).getActivityClass("ActivityLoginLeading");
            intent = new Intent(context, activityLoginLeading);
        } else {
            Class<?> cls = ((AnalyticsApplication) context.getApplicationContext()).getActivityClass("ActivityWebView");
            // The context must be a BaseActivity, because the handoff below casts it; any other
            // Context throws ClassCastException there.
            intent = new Intent(context, cls);
        }

        // 次の画面へ遷移
        ((BaseActivity) context).startActivityAndFinish(intent);
    }

    /**
     * 文字列の有無を判定する
     *
     * @param title 文字列
     * @param message 文字列
     * @return 文字列の有無
     */
    private boolean hasText(String title, String message) {
        // 文字列がnullの場合はfalse
        if (title == null || title.length() == 0) {
            // A null or empty value in either argument makes the pair count as missing; both need
            // at least one character.
            return false;
        }

        // 文字列の長さが0の場合は、falseを返却
        if (message == null || message.length() == 0) {
            return false;
        }

        return true;
    }

    /**
     * アプリ詳細画面表示
     *
     * @param text アプリURL
     */
    private void openAppDetail(String text) {
        // アプリ詳細画面
        Class<?> cls = ((AnalyticsApplication) getApplication()).getActivityClass("ActivityAppDetail");
        // Called from the ClickableSpan built for url elements, with that element's text passed as
        // the url extra.
        Intent intent = new Intent(baseContext, cls);
        intent.putExtra("url", text);
        startActivitySafely(intent);
    }

    /**
     * xml閉じタグ時の処理
     *
     * @param name タグ名
     * @param title 利用規約タイトル
     * @param body 利用規約本文
     * @param subView サブビュー
     */
    private void handleEndTag(String name, String title, SpannableStringBuilder body, LinearLayout subView) {
        // Cases that break reach the reset at the end, which clears termTitle and the shared body.
        // Cases that return keep both, so text collected inside a section survives nested end tags
        // until the section itself ends.
        switch (name) {
            // 親または子閉じタグ時
            case "main_term":
            // currentTag is cleared first so that later text is ignored and applyBodyText stops
            // writing to this sub view.
            case "sub_term":
                // 処理対象がない状態にする
                currentTag = "";

                // サブビューの作成
                boolean result = attachSubTerm(name, title, body, subView);

                // サブ閉じタグ時の場合
                if (result && "sub_term".equals(name)) {
                    // 利用規約数の加算
                    ++subTermCount;

                    // 下線表示の場合
                    if (subView.findViewById(R.id.activity_package_terms_sub_open_bar_layout).getVisibility() == View.VISIBLE) {
                        // 下マージンの変更
                        TextView tv = (TextView) subView.findViewById(R.id.activity_package_terms_sub_body_bottom);
                        // When an open bar row is shown and there is no bottom body, the sub
                        // view's bottom margin shrinks by the open bar margin, e.g. 24 px minus 8
                        // px leaves 16 px. When the bottom body is shown, its top margin shrinks
                        // instead.
                        if (View.GONE == tv.getVisibility()) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) subView.getLayoutParams();
                            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin,
                                    params.bottomMargin - getResources().getDimensionPixelSize(R.dimen.terms_activity_terms_open_bar_margin));
                            subView.setLayoutParams(params);
                        } else if (tv.getVisibility() == View.VISIBLE) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
                            params.setMargins(params.leftMargin, params.topMargin
                                            - getResources().getDimensionPixelSize(R.dimen.terms_activity_terms_open_bar_margin), params.rightMargin,
                                    params.bottomMargin);
                            tv.setLayoutParams(params);
                        }
                    }
                }
                break;

            // タイトル、本文、テキスト、URLの終了タグ時
            case "title":
            case "body":
            case "text":
            // A title or body that set pendingKey clears that key. A nested title or body, or any
            // text or url, clears pendingTextKey instead. contentKind is not touched.
            case "url":
                // 取得の必要な要素の場合
                if (pendingKey.equals(name)) {
                    // 取得対象の要素をクリアする
                    pendingKey = "";
                } else {
                    // 要素クリア
                    pendingTextKey = "";
                }
                return;
            // 本文上、下の終了タグ時
            case "body_top":
            // This runs after the section's text is collected; applyBodyText consumes the body and
            // clears it.
            case "body_bottom":
                // 取得対象の要素をクリアする
                pendingKey = "";
                // 本文設定
                applyBodyText(name, body, subView);
                break;
            // 開閉バーリストの終了タグ時
            case "bar_list":
                // 取得対象の要素をクリアする
                pendingKey = "";
                // The bar's title and detail become one collapsible row, and the reset below
                // clears them for the next bar list.
                addOpenBar(title, body, subView);
                break;
            // linkの終了タグ時
            case "link":
                pendingTextKey = "";
                return;
            // termsの終了タグ時
            case "terms":
                // 利用規約の数が0の場合
                if (subTermCount == 0) {
                    // 利用規約の罫線を削除
                    findViewById(R.id.activity_package_terms_main_divider).setVisibility(View.GONE);
                }
                // main_term ends before terms does, so this hides the divider that attachSubTerm
                // showed whenever no sub term was added.
                return;

            default:
                return;
        }

        // 表示用のワーク初期化
        termTitle = "";
        // body is the same builder as bodyText, so this empties the parse buffer in place.
        body.clear();
    }

    /**
     * ヘッダーの設定
     */
    private void setupHeader(int termsState) {
        Logger.logEnter();

        // タイトルの設定
        TextView tv = (TextView) findViewById(R.id.header_menu_title);
        tv.setText(AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_menu_term_title"));

        // 戻るボタンのリスナの登録
        findViewById(R.id.header_menu_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back closes this screen through finishSafely without recording agreement.
                finishSafely();
            }
        });

        // ヘッダーの表示設定
        View headerView = findViewById(R.id.activity_package_menu_terms_header);
        // The header shows only in state 1, the reverse of the footer rule in
        // setupAgreementButton.
        if (1 == termsState) {
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }
    }

    /**
     * 開始タグ時の処理
     *
     * @param name タグ名
     */
    private void handleStartTag(String name) {
        // Only updates parse state; text is read later, in parseTermsXml.
        switch (name) {
            // 開始タグが親または子の場合、処理対象とする
            case "main_term":
                currentTag = name;
                break;
            case "sub_term":
                // Each sub term gets a fresh view, inflated against the container for its layout
                // params but not attached. attachSubTerm adds it later only if it has content.
                currentTag = name;

                // レイアウトインフレータの取得
                LayoutInflater inflater = getLayoutInflater();

                // サブ親からインフレータを取得
                currentSubView = (LinearLayout) inflater.inflate(
                        R.layout.activity_package_terms_sub, subContainer, false);
                break;
            // 開始タグがタイトルまたは本文の場合
            case "title":
            // A title or body directly under a term becomes pendingKey. When a section such as
            // body_top already holds pendingKey, control falls through and records the tag in
            // pendingTextKey instead.
            case "body":
                // 取得対象キーが未設定の場合は、取得対象キーとする
                if ("".equals(pendingKey)) {
                    pendingKey = name;
                    break;
                }
            case "detail":
            case "link":
                // 取得対象要素の設定
                pendingTextKey = name;
                break;
            // テキストまたはURL
            case "text":
            // text and url set contentKind, which stays set until another text or url start tag
            // replaces it.
            case "url":
                // 文字要素の場合
                contentKind = name;
                break;
            // 本文上、下または開閉バーの開始タグの場合
            case "body_top":
            case "body_bottom":
            // These sections overwrite pendingKey, so title and body tags nested in them go to
            // pendingTextKey.
            case "bar_list":
                // 取得対象要素の設定
                pendingKey = name;
                break;

            default:
                break;
        }
    }

    /**
     * 本文の更新
     *
     * @param name タグ名
     * @param body 本文
     * @param subView サブビュー
     */
    private void applyBodyText(String name, SpannableStringBuilder body, LinearLayout subView) {
        // 変更可能な状態かチェック
        if (currentTag.equals("sub_term") && body.toString().length() != 0) {
            // Writes only while a sub term is open and the body has text. LinkMovementMethod makes
            // the ClickableSpans in it respond to taps. The body is cleared in every case.
            switch (name) {
                case "body_top":
                    ((TextView) subView.findViewById(R.id.activity_package_terms_sub_body_top)).setText(body);
                    ((TextView) subView.findViewById(R.id.activity_package_terms_sub_body_top)).setMovementMethod(LinkMovementMethod
                            .getInstance());
                    break;

                // The bottom body becomes visible only when it has text; handleEndTag checks this
                // visibility to choose which margin to shrink.
                case "body_bottom":
                    subView.findViewById(R.id.activity_package_terms_sub_body_bottom).setVisibility(View.VISIBLE);
                    ((TextView) subView.findViewById(R.id.activity_package_terms_sub_body_bottom)).setText(body);
                    ((TextView) subView.findViewById(R.id.activity_package_terms_sub_body_bottom)).setMovementMethod(LinkMovementMethod
                            .getInstance());
                    break;
            }
        }

        // 本文の削除
        body.clear();
    }

    /**
     * 開閉バーを追加する
     *
     * @param title タイトル
     * @param body 本文
     * @param subView サブビュー
     */
    @SuppressLint("NewApi")
    private void addOpenBar(String title, SpannableStringBuilder body, LinearLayout subView) {
        // タイトルと本文がセットされていない場合は、何もしない
        if (!hasText(title, body.toString())) {
            // A bar list needs both a title and detail text; otherwise no row is added and the bar
            // area keeps its previous visibility.
            return;
        }

        // 下線領域の設定
        LinearLayout bar_layout = (LinearLayout) subView.findViewById(R.id.activity_package_terms_sub_open_bar_layout);
        bar_layout.setVisibility(View.VISIBLE);

        // インフレータの取得 下線領域の追加
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with the bar area as parent for layout params, then added to it at the end.
        LinearLayout open_bar_layout = (LinearLayout) inflater.inflate(
                R.layout.activity_package_terms_sub_open_ber, bar_layout, false);

        // バータイトルの設定
        TextView openBarTitle_tv = (TextView) open_bar_layout
                .findViewById(R.id.activity_package_terms_sub_open_bar_title);
        openBarTitle_tv.setText(title);

        // バー詳細の設定
        TextView openBarDetail_tv = (TextView) open_bar_layout
                .findViewById(R.id.activity_package_terms_sub_open_bar_detail);
        openBarDetail_tv.setText(body);
        openBarDetail_tv.setMovementMethod(LinkMovementMethod.getInstance());

        // タイトルのアイコン設定
        if (AppUtils.isTablet(this)) {
            // Tablets switch to the tablet open icon at once, while phones keep the icon from the
            // layout. Context.getDrawable exists from API 21, so older versions use
            // Resources.getDrawable.
            Drawable drawable;
            // APIレベルにより場合分
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawable = getResources().getDrawable(R.drawable.ic_bar_open_tab);
            } else {
                drawable = getDrawable(R.drawable.ic_bar_open_tab);
            }
            ((ImageView) open_bar_layout.findViewById(R.id.activity_package_terms_sub_open_bar_icon))
                    .setImageDrawable(drawable);
        }

        // リスナの登録
        final TextView tv = openBarDetail_tv;
        // The whole row is the tap target that toggles the detail.
        open_bar_layout.findViewById(R.id.activity_package_terms_sub_open_bar_relative_layout).setClickable(true);
        open_bar_layout.findViewById(R.id.activity_package_terms_sub_open_bar_relative_layout).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) {
                int version = Build.VERSION.SDK_INT;

                ImageView imageView = (ImageView) view.findViewById(R.id.activity_package_terms_sub_open_bar_icon);

                // A tag of close means the detail is hidden, so the tap shows it, sets the close
                // icon and tags the row open. Any other tag, including none from the layout, hides
                // the detail, sets the open icon and tags it close, so the first tap on an
                // untagged row collapses it.
                if ("close".equals(imageView.getTag())) {
                    int id = R.drawable.ic_bar_close;
                    if (AppUtils.isTablet(TermsActivity2.this)) {
                        id = R.drawable.ic_bar_close_tab;
                    }
                    Drawable icon;
                    if (version < Build.VERSION_CODES.LOLLIPOP) {
                        icon = getResources().getDrawable(id);
                    } else {
                        icon = getDrawable(id);
                    }
                    ((ImageView) view.findViewById(R.id.activity_package_terms_sub_open_bar_icon)).setImageDrawable(icon);

                    tv.setVisibility(View.VISIBLE);
                    imageView.setTag("open");
                } else {
                    int id = R.drawable.ic_bar_open;
                    if (AppUtils.isTablet(TermsActivity2.this)) {
                        id = R.drawable.ic_bar_open_tab;
                    }
                    Drawable icon;
                    if (version < Build.VERSION_CODES.LOLLIPOP) {
                        icon = getResources().getDrawable(id);
                    } else {
                        icon = getDrawable(id);
                    }
                    ((ImageView) view.findViewById(R.id.activity_package_terms_sub_open_bar_icon)).setImageDrawable(icon);

                    tv.setVisibility(View.GONE);
                    imageView.setTag("close");
                }

            }
        });

        // 追加
        bar_layout.addView(open_bar_layout);
    }

    /**
     * 利用規約の解析
     */
    private void parseTermsXml() {
        // Text events are routed by the currentTag and pendingKey values that handleStartTag set;
        // end events flush termTitle and bodyText through handleEndTag.
        Logger.logEnter();

        // 現在の分類名
        String tagName = "";

        // 本文フラグ
        boolean isBodySet = false;

        // サブビュー親xmlファイルの親要素取得
        subContainer = (LinearLayout) findViewById(R.id.activity_package_terms_sub_layout);

        XmlResourceParser xml = null;
        try {
            // xmlファイルからの読み込み
            Resources res = getResources();
            xml = res.getXml(R.xml.acceptance);
            // 解析イベントの取得
            int eventType = xml.getEventType();

            // ファイルの最後まで解析する
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // ターゲット名称の取得
                tagName = xml.getName();

                // 解析イベントにより処理を分岐
                switch (eventType) {
                    // 解析イベントが開始タグの場合
                    case XmlPullParser.START_TAG:
                        handleStartTag(tagName);
                        break;
                    // 解析イベントが文字列の場合
                    case XmlPullParser.TEXT:
                        // 文字列の取得
                        String text = xml.getText();

                        // 現在の位置が親タグの場合は、親の本文を設定
                        if ("main_term".equals(currentTag)) {
                            // 未セットの場合
                            if (!isBodySet) {
                                // 取得対象の要素かを判定
                                switch (pendingKey) {
                                    // Only the first body text of the main term is kept. After it,
                                    // isBodySet also blocks any later title text there.
                                    case "title":
                                        termTitle = text;
                                        break;
                                    case "body":
                                        bodyText.append(text);
                                        // 本文のセット完了
                                        isBodySet = true;
                                        break;
                                }
                            }
                            // 現在の位置が子タグの場合は、子の本文を設定
                        } else if ("sub_term".equals(currentTag)) {
                            switch (pendingKey) {
                                case "title": {
                                    // subTermCount counts only attached sub terms, so every sub
                                    // term read before one has been attached gets this first-item
                                    // styling.
                                    if (subTermCount == 0) { // 最初のサブ規約の場合は上マージンを変更し、区切り線を削除する
                                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) currentSubView.getLayoutParams();
                                        params.topMargin = getResources().getDimensionPixelSize(R.dimen.terms_divider_margin_vertical);
                                        currentSubView.setLayoutParams(params);
                                        currentSubView.findViewById(R.id.activity_package_terms_sub_divider).setVisibility(View.GONE);
                                    }
                                    // タイトルの設定
                                    ((TextView) currentSubView.findViewById(R.id.activity_package_terms_sub_title)).setText(text);
                                    break;
                                }
                                // 本文上、本文下、バー(タグ)項目
                                case "body_top":
                                case "body_bottom":
                                // Inside a section, nested title text is held in termTitle, body
                                // and detail text is appended, and text/url pairs become links.
                                case "bar_list":
                                    // タイトルの文字列の場合は保持してタイトルをセットする
                                    if ("title".equals(pendingTextKey)) {
                                        termTitle = text;
                                        // 本文の文字列の場合
                                    } else if ("body".equals(pendingTextKey)
                                            || "detail".equals(pendingTextKey)) {
                                        bodyText.append(text);
                                        // 文字列の場合は保持
                                    } else if ("text".equals(contentKind)) {
                                        // The link label waits here until the matching url text
                                        // arrives.
                                        pendingUrlText = text;
                                        // URLの場合で、文字列がある場合は本文の設定
                                    } else if ("url".equals(contentKind) && hasText(pendingUrlText, text)) {
                                        // 文書の途中にハイパーリンクを追加
                                        int start = bodyText.length();
                                        // The label is appended, and a span over exactly its
                                        // characters opens the app detail screen with the url
                                        // text; e.g. a 5-character label appended at length 10
                                        // spans 10 to 15.
                                        bodyText.append(pendingUrlText);
                                        bodyText.setSpan(new ClickableSpan() {
                                            @Override
                                            public void onClick(View widgetView) {
                                                // アプリ詳細画面表示
                                                openAppDetail(text);
                                            }
                                        }, start, bodyText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        // 文字列情報削除
                                        pendingUrlText = "";
                                    }
                                    break;
                            }
                        }
                        break;
                    // 解析イベントが閉じタグの場合
                    case XmlPullParser.END_TAG:
                        // The shared fields are passed in so that the handlers clear termTitle and
                        // bodyText in place.
                        handleEndTag(tagName, termTitle, bodyText, currentSubView);
                        break;

                    default:
                        break;
                }

                // 次の位置まで進める
                eventType = xml.next();
            }
        } catch (XmlPullParserException e) {
            // A parse or read error is logged and parsing stops, leaving whatever views were
            // already built.
            Logger.logException(e);
        } catch (IOException e) {
            Logger.logException(e);
        } finally {
            // finally closes the parser on success and on error alike.
            if (xml != null) {
                xml.close();
            }
        }
    }

    /**
     * サブタイトル作成
     *
     * @param name タグ名
     * @param title タイトル
     * @param body 本文
     * @param subView サブビュー
     */
    private boolean attachSubTerm(String name, String title, SpannableStringBuilder body, LinearLayout subView) {
        // The result matters only for sub terms, where it decides whether the count and margin
        // changes in handleEndTag apply.
        switch (name) {
            // メイン子
            case "main_term":
                // タイトルと本文がある場合は、設定して表示
                if (hasText(title, body.toString())) {
                    // 親タイトル設定
                    ((TextView) findViewById(R.id.activity_package_terms_main_title)).setText(title);
                    // 親本文設定
                    ((TextView) findViewById(R.id.activity_package_terms_main_body)).setText(body);
                    // 表示
                    findViewById(R.id.activity_package_terms_main_title).setVisibility(View.VISIBLE);
                    findViewById(R.id.activity_package_terms_main_body).setVisibility(View.VISIBLE);
                    // The divider shown here can be hidden again at the terms end tag.
                    findViewById(R.id.activity_package_terms_main_divider).setVisibility(View.VISIBLE);

                    return true;
                    // タイトルまたは本文が無い場合は、表示しない
                } else {
                    // 非表示
                    findViewById(R.id.activity_package_terms_main_title).setVisibility(View.GONE);
                    findViewById(R.id.activity_package_terms_main_body).setVisibility(View.GONE);

                    return false;
                }

            // Sub terms are judged by what their views hold, not by the title and body arguments:
            // the title set during a text event and the top body set by applyBodyText.
            case "sub_term":
                // サブビューがnullの場合
                if (subView == null) {
                    // currentSubView stays null until the first sub_term start tag.
                    return false;
                }

                // タイトルの取得
                TextView textView = (TextView) subView.findViewById(R.id.activity_package_terms_sub_title);
                CharSequence subTitle = textView.getText();
                // 本文の取得
                textView = (TextView) subView.findViewById(R.id.activity_package_terms_sub_body_top);
                CharSequence bodyTop = textView.getText();

                // タイトルと本文がある場合は、表示
                if ((subTitle != null) && (bodyTop != null) && hasText(subTitle.toString(), bodyTop.toString())) {
                    ((LinearLayout) findViewById(R.id.activity_package_terms_sub_layout)).addView(subView);
                    // Only here does the inflated view join the container; a sub term missing
                    // either text is dropped.
                    return true;
                } else { // タイトルまたは本文が無い場合は、表示しない
                    return false;
                }
            default:
                return false;
        }
    }
}
