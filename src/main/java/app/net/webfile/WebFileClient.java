package app.net.webfile;

import android.content.Context;

import app.settings.store.AppSettings;
import app.webview.util.Logger;

import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

/**
 * ファイルダウンロードクライアント
 */
public class WebFileClient {
    //Context
    private Context context;

    /**
     * WebFileClientクラスコンストラクタ
     */
    public WebFileClient(Context context) {
        Logger.logEnter(context);
        this.context = context;
        if (AppSettings.DEBUG) {
            trustAllCertificates();
        }
    }

    /**
     * 証明書を常に信頼します。
     */
    private synchronized void trustAllCertificates() {
        Logger.logEnter();
        try {
            final TrustManager[] trustAllCerts = new javax.net.ssl.TrustManager[]{
                    new javax.net.ssl.X509TrustManager() {
                        public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {
                        }
                        public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) {
                        }
                        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }
                    }
            };

            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, null);
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }catch (Exception ex) {
            Logger.logException(ex);
        }
        Logger.logLeave();
    }


    /**
     * ダウンロードのタスクを実行する
     */
    private void executeTask(URL url, String path, WebFileCallback callback) {
        Logger.logEnter(url, path);
        // The path is passed on, but the task builds its request only from url.
        new WebFileTask(url, callback, context).execute(path);//タスク開始
    }

    /**
     * Webのファイルをダウンロードする。
     *
     * @param host　　　　　ダウンロード先のホスト。
     * @param path　　　　　ファイルパス
     * @param callback      結果のコールバック
     */
    public void download(String host, String path, WebFileCallback callback) {
        Logger.logEnter(host);
        //URLを作成して開始する
        URL url = null;
        StringBuilder builder = new StringBuilder("https");
        builder.append("://").append(host);
        if (path != null) {
            builder.append(path);
        }
        try {
            url = new URL(builder.toString());
        } catch (MalformedURLException e) {
            Logger.logException(e);
            // A malformed URL reports OTHER with code -1 straight away on the caller's thread, and
            // no task is started because url stays null.
            callback.onComplete(null,new WebFileException(WebFileException.ErrorType.OTHER,-1));
        }
        if (null != url) {
            Logger.logDebug("WebFileClient", url.toString());
            executeTask(url, path, callback);
        }
    }
}
