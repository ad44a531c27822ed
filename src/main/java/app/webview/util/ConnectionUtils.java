package app.webview.util;

import android.content.Context;

import app.ocsp.check.OcspCertChecker;

import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

public class ConnectionUtils {

    /**
     * Hook for additional security settings on the connection; currently does nothing.
     *
     * @param connection the connection to configure
     */
    public static void configureSsl(final HttpsURLConnection connection) {
    }

    /**
     * A new checker is created on every call. The result is exactly what checkSslConnection
     * reports for this connection.
     */
    public static boolean validateConnection(final Context context, final HttpURLConnection connection) {
        return new OcspCertChecker(context).checkSslConnection(connection);
    }



}
