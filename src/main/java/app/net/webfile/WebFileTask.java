package app.net.webfile;

import android.content.Context;

import app.webview.util.BackgroundTask;
import app.webview.util.ConnectionUtils;
import app.webview.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * ファイルのダウンロードをするためのクラス
 */
public class WebFileTask extends BackgroundTask<String, Object> {
    //ダウンロード用URL
    private URL url;
    //結果のコールバック用リスナ
    private WebFileCallback callback;

    //Context
    private Context context = null;

    //HttpsURLConnection
    private HttpsURLConnection connection;

    /**
     * WebFileTask クラスコンストラクタ
     * ContextはこのBackgroundTask中常に有効でなくてはいけない。
     * @param url　　　ダウンロード用URL
     * @param callback コールバック
     * @param context Context
     */
    public WebFileTask(URL url, WebFileCallback callback, Context context) {
        // The base class gets the application context, while the caller's context is kept
        // separately for validateConnection.
        super(context.getApplicationContext());
        Logger.logEnter(url);
        this.url = url;
        this.callback = callback;
        this.context = context;
        Logger.logLeave();
    }

    //////////////非同期タスク/////////////////
    // 非同期で呼ばれる
    /**
     * バックグラウンド処理
     * jsonを呼び出す。
     *
     * @param text ファイルパス（未使用）
     * @return 結果の文字列または例外
     */
    @Override
    protected Object doInBackground(String... text) {
        Logger.logEnter();
        int statusCode;
        try {
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            // Both limits are 15000 ms, that is 15 seconds each for connecting and for reading.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            Object result = null;
            //キャンセルの時はnullを返して終了する。
            if (isCancelled()) {
                Logger.logDebug("WebFileTask", "WebFile canceled. url:" + url);
                Logger.logLeave();
                return null;
            }
            // キャッシュを使用しない。
            connection.setUseCaches(false);
            //SSL証明書の設定
            ConnectionUtils.configureSsl(connection);
            //証明書の確認
            if(!ConnectionUtils.validateConnection(context,connection)){
                //証明書の確認結果が悪い場合は、証明書の認証に失敗した扱いにする
                WebFileException ex = new WebFileException(WebFileException.ErrorType.SSLCERT_CHECK,-1);
                //タスクをキャンセルする
                cancel(false);
                Logger.logLeaveWithValue(ex);
                return ex;
            }
            // This sends the request. Status codes such as 404 do not throw here.
            statusCode = connection.getResponseCode();
            Logger.logDebugFormat("WebFileTask", "StatusCode = %d", statusCode);
            InputStream in = null;
            // For error statuses getInputStream throws, so the error body is read instead. That
            // stream may be null, hence the check below.
            try {
                in = connection.getInputStream();
            } catch (IOException ex) {
                in = connection.getErrorStream();
            }
            if (null != in) {
                BufferedInputStream bfin = null;
                BufferedReader br = null;
                try {
                    bfin = new BufferedInputStream(in);
                    br = new BufferedReader(new InputStreamReader(bfin, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // readLine drops line breaks, so a body of "{", "a:1" and "}" on three lines
                    // becomes "{a:1}".
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    //文字列にする。
                    result = sb.toString();
                    Logger.logDebugFormat("WebFileTask", "JSON = %s", result);

                }catch (Exception ex) {
                    // A read failure is only logged and result stays null. A 200 with an
                    // unreadable body therefore reaches the callback as OTHER.
                    Logger.logException(ex);
                } finally {
                    if (null != br) {
                        br.close();
                    }
                    if (null != bfin) {
                        bfin.close();
                    }
                    in.close();
                }
            }
            // Only 200 counts as success. Any other status, including other 2xx codes, becomes an
            // HTTP error carrying that status, and its body is only logged.
            if (statusCode == HttpsURLConnection.HTTP_OK) {
                //ステータスコートがOKの時
                Logger.logLeaveWithValue(result);
                return result;
            }
            Logger.logDebugFormat("WebFileTask", "--->StatusCode = %d", statusCode);
            throw new WebFileException(WebFileException.ErrorType.HTTP,statusCode);
        }catch (WebFileException ex){
            //webApiでエラーが発生した場合
            Logger.logException(ex);
            // キャンセルする
            cancel(false);
            Logger.logLeaveWithValue(ex);
            return ex;
        } catch (IOException ex) {
            //IO例外が発生した場合
            Logger.logException(ex);
            WebFileException nex = new WebFileException(WebFileException.ErrorType.IO_EXCEPTION, -1);
            // キャンセルする
            cancel(false);
            Logger.logLeaveWithValue(nex);
            return nex;
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        // Reached only after an unexpected exception was caught above.
        WebFileException ex = new WebFileException(WebFileException.ErrorType.OTHER, -1);
        // キャンセルする
        cancel(false);
        Logger.logLeaveWithValue(ex);
        return ex;
    }



    ////////////非同期呼び出し結果処理////////////////

    // 処理完了時に呼ばれる
    @Override
    protected void onPostExecute(final Object result) {
        Logger.logEnter(result);
        //非同期で呼び出し元に戻す
        //コールバック
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.logEnter(result);
                // Null comes from a cancel before connecting or from an unreadable body, and is
                // reported as OTHER.
                if (null==result) {
                    callback.onComplete(null, new WebFileException(WebFileException.ErrorType.OTHER,-1));
                } else if (result instanceof WebFileException) {
                    //クライアント側のエラーが発生したとき
                    WebFileException ex = (WebFileException) result;
                    callback.onComplete(null, ex);
                } else {
                    callback.onComplete((String) result, null);
                }
                Logger.logLeave();
            }
        }).start();
        Logger.logLeave();
    }

    // エラーでキャンセルされたときに呼ばれる。結果は完了時と同じくコールバックする。
    @Override
    protected void onCancelled(final Object result) {
        onPostExecute(result);
    }

    /**
     * タスクが定期的に更新されるときに呼ばれる。
     *
     * @param values 結果の文字列
     */
    protected void onProgressUpdate(final Object values) {
        Logger.logEnter(values);
        //非同期で呼び出し元に戻す
        //コールバック
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.logEnter();
                if (values instanceof String) {
                    String result = (String) values;
                    callback.onComplete(result, null);
                } else {
                    callback.onComplete(null, new WebFileException(WebFileException.ErrorType.OTHER,-1));
                }
                Logger.logLeave();
            }
        }).start();
        Logger.logLeave();
    }
}
