/*
 * Sends a request's JSON body as an HTTP POST with Basic authorization and optional cookie and
 * app-token headers, and opens the connection through an OCSP connector before writing. The
 * response text goes back to the request object to parse; on failure an error code (and often a
 * message) is set on it. Failures map to codes by exception type: malformed URL, SSL, timeout, an
 * error reply that getInputStream reports as FileNotFoundException, and other I/O or package
 * lookup errors. A separate check tries Wi-Fi first, then mobile data. The Context given at
 * construction is the only shared state.
 */
package app.bravelio.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import app.bravelio.util.DefaultOcspConnector;
import app.bravelio.util.Logger;
import app.bravelio.util.PreferenceStore;
import ocsp.OcspConnection;

/**
 * サーバにrest/jsonでアクセスするためのクラスです
 */
public class HttpRequester {
    /**
     * Used for system services, the package manager and PreferenceStore; it is stored as given and
     * never checked for null.
     */
    private Context context;

    public HttpRequester(Context context) {
        this.context = context;
    }

    /**
     * モバイルネットワークがつながっているかどうかを返します。
     * @return モバイルネットワークに接続している場合はtrue、そうでない場合はfalseを返します
     */
    private boolean isCellularConnected(){
        // Stays false unless a branch below proves a connection; on the older branch any connected
        // active network counts, because its type is not checked there.
        boolean isConnection = false;

        // Android 10以降の場合
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
            // Newer than P means API 29 and up, where the result depends only on the telephony
            // data state being DATA_CONNECTED.
            TelephonyManager telephonyManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null){
                isConnection = (telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED);
            } else {
                Logger.info("fail get telephonyManager");
                // A missing system service ends the check with false, without trying the other
                // approach.
                return false;
            }
        }
        // それ以外の場合
        else {
            @SuppressWarnings("deprecation")
            ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                @SuppressWarnings("deprecation")
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null) {
                    isConnection = info.isConnected();
                }
            } else {
                Logger.info("fail get connectivityManager");
                return false;
            }
        }
        return isConnection;
    }

    /**
     * WiFiに接続しているかどうかを返します
     * @return WiFiに接続している場合はtrue接続していない場合はfalseを返します。
     */
    private boolean isWifiConnected() {
        Network network;
        NetworkCapabilities networkCapabilities;

        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            Logger.info("fail get connectivityManager");
            return false;
        }

        // On API 23 and up, the active network must use Wi-Fi transport and report both INTERNET
        // and VALIDATED. So a Wi-Fi link whose internet access the system has not validated, such
        // as behind a captive portal, gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            network = cm.getActiveNetwork();
            if (network != null) {
                networkCapabilities = cm.getNetworkCapabilities(network);
                if (networkCapabilities != null) {
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        if(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                            return true;
                        }
                    }
                }
            }
        } else {
            // Before API 23 the deprecated NetworkInfo is used: the type must be TYPE_WIFI and the
            // result is its isConnected value.
            @SuppressWarnings("deprecation")
            NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
            if (activeNetInfo != null) {
                if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return activeNetInfo.isConnected();
                }
            }
        }
        return false;
    }

    /**
     *  http/json通信を行います。
     * @param request サービスリクエスト
     * @param authCode 認証コード
     * @param cookie Cookie
     * @param appToken アプリトークン
     * @param connector OCSPコネクタ
     */
    public void sendRequest(
            final ServiceRequest request, String authCode, String cookie, String appToken, DefaultOcspConnector connector) {

        // Streams are declared before the try so the finally block can close whichever ones were
        // opened; the success path and the error path open different readers.
        BufferedReader br = null;
        BufferedWriter writer = null;
        BufferedReader errorReader = null;

        HttpURLConnection connection = null;
        InputStreamReader isr = null;
        InputStream is = null;
        StringBuilder responseBody = new StringBuilder();
        OutputStreamWriter osw = null;

        String connectionUrl = request.getUrl();
        Logger.info("connectionUrl:" + connectionUrl);

        // A null URL means this request type is not sent; the request's error fields are left
        // untouched.
        if(connectionUrl == null) {
            //接続URLが取得できない場合は通信自体行わない
            Logger.debug("通信種別対象外");
            return;
        }

        // Only a null authCode skips the send, with nothing set on the request; an empty string
        // still goes ahead and sends "Basic " with nothing after it.
        if (authCode != null){
            try{
                // For push-key registration the permission value 2 is stored before connecting, so
                // it stays stored even if the send fails later.
                if (request instanceof RegistPushKeyRequest){
                    PreferenceStore ps = PreferenceStore.getInstance(this.context);
                    ps.putInt("KEY_BRAVELIO_PERMISSION", 2);
                }

                // 接続確立
                URL url = new URL(connectionUrl);
                connection = (HttpURLConnection) url.openConnection();
                //ヘッダのパラメータ
                //タイムアウト(接続)
                connection.setConnectTimeout(30000);
                //タイムアウト(読取)
                connection.setReadTimeout(45000);
                connection.setRequestMethod("POST"); //httpメソッド
                connection.setRequestProperty("format", "JSON");
                connection.setRequestProperty("Content-type", "application/json");
                connection.setRequestProperty("Authorization", "Basic " + authCode); //認証コードをヘッダにセット
                if (!TextUtils.isEmpty(cookie)){
                    connection.setRequestProperty("Cookie", cookie);
                }
                if (!TextUtils.isEmpty(appToken)){
                    connection.setRequestProperty("X-AppToken",appToken);
                }
                // The agent is the system http.agent property, the package name and the version
                // code joined by spaces, for example "<agent> <package> 42". On API 28+ it uses
                // getLongVersionCode, below that the deprecated versionCode field.
                String userAgentAdditionalInfo = System.getProperty("http.agent");
                String packageName = this.context.getPackageName();
                PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(packageName, 0);

                connection.setRequestProperty("User-agent", userAgentAdditionalInfo + " " + packageName + " " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode));

                connection.setDoInput(true);  //データ読み取りはYES
                connection.setDoOutput(true); //データ書き込みはYES

                // Without a connector nothing is connected or sent; only the generic error code is
                // set, with no message.
                if (connector == null){
                    request.setErrorCode("LIB_ERR999999999");
                } else {
                    // A status code of -9999 selects a plain connect; any other value is passed
                    // unchanged as flags to connectWithFlags.
                    OcspConnection con = connector.requestOcsp(this.context, connection);
                    Logger.info("[ocsp] flag:" + connector.getStatusCode());
                    if (connector.getStatusCode() == -9999) {
                        con.connect();
                    } else {
                        con.connectWithFlags(connector.getStatusCode());
                    }

                    // Writing happens only after the OCSP-wrapped connect. The flush pushes the
                    // body out before getInputStream asks for the response.
                    osw = new OutputStreamWriter(connection.getOutputStream());
                    writer = new BufferedWriter(osw);

                    //JSONデータを送信
                    String body = request.createBody();

                    writer.write(body);
                    writer.flush();
                    Logger.info("request:" + body);

                    is = connection.getInputStream();
                    isr = new InputStreamReader(is);
                    br = new BufferedReader(isr);
                    // 読み込み
                    String line;
                    // Each line gets a "\n" appended, so the text handed to parseResponse always
                    // ends with a newline when the body is not empty.
                    while((line = br.readLine()) != null){
                        responseBody.append(line).append("\n");
                    }
                    Logger.info("server return body:" + responseBody.toString());
                    //レスポンスをリクエストに反映
                    request.parseResponse(responseBody.toString());
                }

            } catch (MalformedURLException ex) {
                // A bad URL gives the generic code plus the exception text as the message.
                request.setErrorCode("LIB_ERR999999999");
                request.setErrorMessage(ex.toString());
                Logger.error(ex.getMessage(), ex);
            }catch (SSLException ex) {
                // SSL failures set their own code but no message.
                request.setErrorCode("LIB_ERR800000003");
                Logger.error(ex.getMessage(), ex);
            } catch (SocketTimeoutException ex){
                // Connect or read timeouts, using the 30 s and 45 s limits above, set their own
                // code and no message.
                request.setErrorCode("LIB_ERR800000002");
                Logger.error(ex.getMessage(), ex);
            }catch (FileNotFoundException ex){
                // This path handles an error reply. It collects the error body, logs the response
                // code and every header value, then decides below how the request records the
                // failure.
                Logger.error(ex.getMessage(), ex);

                String error;

                // getErrorStream is null when the error reply has no body; the body then stays
                // empty.
                is = connection.getErrorStream();
                if (is != null) {
                    isr = new InputStreamReader(is);
                    errorReader = new BufferedReader(isr);
                }
                // 読み込み
                try {
                    // The null guard skips reading when there is no error stream, leaving
                    // responseBody empty.
                    while(errorReader != null && (error = errorReader.readLine()) != null){
                        responseBody.append(error).append("\n");
                    }
                    Logger.info("responseCode:" + connection.getResponseCode());
                    Map<String, List<String>> headers = connection.getHeaderFields();

                    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                        for(String val : header.getValue()) {
                            Logger.info("header:" + header.getKey() + ":" + val);
                        }
                    }

                    Logger.info("server return body(error):" + responseBody.toString());
                } catch (IOException e) {
                    // A read failure sets the generic code, but the header check below still runs
                    // and can overwrite it.
                    Logger.error(e.getMessage(), e);
                    request.setErrorCode("LIB_ERR999999999");
                    request.setErrorMessage(e.toString());
                }

                // If the reply has the X-Framework-Response-Mode header, its value list is passed
                // as text through List.toString. A single value "x" therefore arrives as "[x]",
                // brackets included.
                if (connection.getHeaderFields().get("X-Framework-Response-Mode") != null){
                    String responseType = connection.getHeaderFields().get("X-Framework-Response-Mode").toString();
                    request.parseError(responseBody.toString(),responseType);
                }
                else {
                    // Without that header the reply is not parsed; a fixed code and the exception
                    // text are set instead.
                    request.setErrorCode("LIB_ERR800000004");
                    request.setErrorMessage(ex.toString());
                }
            }catch (PackageManager.NameNotFoundException | IOException ex) {
                // SSLException, SocketTimeoutException and FileNotFoundException are all
                // IOException subclasses, so their catches must come before this one to be reached
                // at all.
                Logger.error(ex.getMessage(), ex);
                request.setErrorCode("LIB_ERR999999999");
                request.setErrorMessage(ex.toString());
            } finally {
                // 接続を閉じる
                if (br != null){
                    // Each close has its own try, so one failing close does not stop the later
                    // ones; any failure overwrites an earlier error code and message with the
                    // generic ones.
                    try {
                        br.close();
                    } catch (IOException e) {
                        Logger.error(e.getMessage(), e);
                        request.setErrorCode("LIB_ERR999999999");
                        request.setErrorMessage(e.toString());
                    }
                }
                if (errorReader != null){
                    try {
                        errorReader.close();
                    } catch (IOException e) {
                        Logger.error(e.getMessage(), e);
                        request.setErrorCode("LIB_ERR999999999");
                        request.setErrorMessage(e.toString());
                    }
                }
                if (writer != null){
                    try {
                        writer.close();
                    } catch (IOException e) {
                        Logger.error(e.getMessage(), e);
                        request.setErrorCode("LIB_ERR999999999");
                        request.setErrorMessage(e.toString());
                    }
                }
                if (isr != null){
                    try {
                        isr.close();
                    } catch (IOException e) {
                        Logger.error(e.getMessage(), e);
                        request.setErrorCode("LIB_ERR999999999");
                        request.setErrorMessage(e.toString());
                    }
                }
                if (is != null){
                    try {
                        is.close();
                    } catch (IOException e) {
                        Logger.error(e.getMessage(), e);
                        request.setErrorCode("LIB_ERR999999999");
                        request.setErrorMessage(e.toString());
                    }
                }
                if (osw != null){
                    try {
                        osw.close();
                    } catch (IOException e) {
                        Logger.error(e.getMessage(), e);
                        request.setErrorCode("LIB_ERR999999999");
                        request.setErrorMessage(e.toString());
                    }
                }
                // Disconnecting last releases the connection after all readers and writers are
                // closed, on every path that got this far.
                if (connection != null){ connection.disconnect(); }
            }
        }
        else {
            //認証コード未取得時は処理を行わない(パラメータエラー)
            Logger.debug("Authorizationヘッダが空");
        }
    }

    /**
     * WiFiまたはモバイルネットワークが接続状態にあるかどうかを返します。
     * @return ネットワークが接続状態にある場合はtrue接続していない場合はfalseを返します。
     */
    public boolean isNetworkAvailable() {
        // Mobile data is checked only when Wi-Fi is not connected and validated, so the log tells
        // which of the two succeeded.
        if (isWifiConnected()) {
            Logger.info("wifi is connected.");
            return true;
        }

        boolean isCellularConnected = isCellularConnected();
        Logger.info("isConnected = " + isCellularConnected);

        return isCellularConnected;
    }
}
