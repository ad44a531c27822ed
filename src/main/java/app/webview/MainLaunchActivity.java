package app.webview;

/**
 * 起動Activityクラス(ランチャー)
 */
public class MainLaunchActivity extends LaunchActivity {
}
