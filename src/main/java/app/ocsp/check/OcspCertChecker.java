/*
 * Wraps an OCSP library to decide whether a URL or an HTTPS connection passes certificate checks,
 * returning a boolean. Each public check initialises OcspUtil with the stored context, runs the
 * library call, and maps its outcome or any caught exception to a status string. A parse method
 * then turns only "OK" into true and logs the pair. checkOcsp converts the host to its ASCII form
 * before verifying, while checkSslConnection connects through OcspConnection and counts a
 * completed connect as OK.
 */
package app.ocsp.check;

import android.content.Context;

import app.webview.util.Logger;

import ocsp.OcspConnection;
import ocsp.OcspUtil;

import com.nttdocomo.android.ocsplib.exception.OcspParameterException;
import com.nttdocomo.android.ocsplib.exception.OcspRequestException;
import com.nttdocomo.android.ocsplib.exception.OcspResponseException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class OcspCertChecker {

    private static final String logTag = OcspCertChecker.class.getSimpleName();

    // 確認結果
    private static final String STATUS_OK = "OK";
    /**
     * These status strings never leave the class; they only carry the outcome from a check to its
     * parse method and into the log.
     */
    private static final String STATUS_ERROR_EXCEPTION_PARAM = "ERROR_EXCEPTION_PARAM";
    private static final String STATUS_ERROR_EXCEPTION_HANDSHAKE = "ERROR_EXCEPTION_HANDSHAKE";
    private static final String STATUS_ERROR_EXCEPTION_IO = "ERROR_EXCEPTION_IO";
    private static final String STATUS_ERROR_EXCEPTION_PEER_UNVERIFIED = "ERROR_EXCEPTION_PEER_UNVERIFIED";
    private static final String STATUS_ERROR_EXCEPTION_REQUEST = "ERROR_EXCEPTION_REQUEST";
    private static final String STATUS_ERROR_EXCEPTION_RESPONSE = "ERROR_EXCEPTION_RESPONSE";
    private static final String STATUS_ERROR_UNKNOWN = "ERROR_UNKNOWN";
    private static final String STATUS_ERROR_REVOKED = "ERROR_REVOKED";

    private Context context;


    public OcspCertChecker(Context context) {
        this.context = context;
    }

    /**
     * Only STATUS_OK yields true; every other status, listed or not, leaves result false.
     */
    private boolean parseSslResult(String checkResult) {
        boolean result = false;

        switch (checkResult) {
            case STATUS_OK:
                result = true;
                break;
            case STATUS_ERROR_EXCEPTION_PARAM:
                break;
            case STATUS_ERROR_EXCEPTION_HANDSHAKE:
                break;
            case STATUS_ERROR_EXCEPTION_IO:
                break;
            case STATUS_ERROR_EXCEPTION_PEER_UNVERIFIED:
                break;
            default:
                break;
        }
        Logger.logDebug(logTag, new StringBuffer("SSLCert")
                .append(" ")
                .append("checkResult")
                .append(" : ")
                .append(checkResult)
                .append(" ")
                .append("and")
                .append(" ")
                .append("result")
                .append(" : ")
                .append(result)
                .toString()
        );

        return result;
    }

    /**
     * As with parseSslResult, only STATUS_OK yields true; revoked, unknown and exception statuses
     * all give false.
     */
    private boolean parseOcspResult(String checkResult) {
        boolean result = false;

        switch (checkResult) {
            case STATUS_OK:
                result = true;
                break;
            case STATUS_ERROR_EXCEPTION_PARAM:
                break;
            case STATUS_ERROR_EXCEPTION_REQUEST:
                break;
            case STATUS_ERROR_EXCEPTION_RESPONSE:
                break;
            case STATUS_ERROR_UNKNOWN:
                break;
            case STATUS_ERROR_REVOKED:
                break;
            default:
                break;
        }
        Logger.logDebug(logTag, new StringBuffer("SSLCert")
                .append(" ")
                .append("checkResult")
                .append(" : ")
                .append(checkResult)
                .append(" ")
                .append("and")
                .append(" ")
                .append("result")
                .append(" : ")
                .append(result)
                .toString()
        );

        return result;
    }

    /**
     * Rebuilds the URL with its host passed through IDN.toASCII, so a Unicode host becomes its
     * ASCII form while protocol, port and file (path plus query) are kept and any fragment is
     * dropped. A malformed URL is logged and the input returned unchanged.
     */
    private String normalizeUrl(String urlString) {

        String convertedUrlString = urlString;
        try {
            URL url = new URL(urlString);

            convertedUrlString =
                    new URL(url.getProtocol(),
                            IDN.toASCII(url.getHost()),
                            url.getPort(),
                            url.getFile()).toString();

        } catch (MalformedURLException e) {
            Logger.logException(e);
        }
        Logger.logDebug(logTag, new StringBuffer("convertedUrlString").append(": ").append(convertedUrlString).toString());

        return convertedUrlString;
    }

    /**
     * @param checkUrlStr 確認するURL
     * @return boolean OCSPの結果で、正当のURLならtrue, 無効のURLならfalseを返す
     */
    private boolean checkOcspStatus(String checkUrlStr) {

        // Starts as ERROR_UNKNOWN, so status 2 and any unlisted status code keep it and end as
        // false.
        String checkResult = STATUS_ERROR_UNKNOWN;
        try {
            // Initialised with the application context, whereas checkSslConnection passes the
            // stored context as given.
            OcspUtil.init(this.context.getApplicationContext());
            int status = OcspUtil.verifyUrl(normalizeUrl(checkUrlStr), true);

            // 0:GOOD, 1:REVOKED, 2:UNKNOWN
            switch (status) {
                case 0:
                    Logger.logDebug(logTag, "OcspUtil.STATUS_GOOD");
                    checkResult = STATUS_OK;
                    break;
                case 1:
                    Logger.logDebug(logTag, "OcspUtil.STATUS_REVOKED");
                    checkResult = STATUS_ERROR_REVOKED;
                    break;
                case 2:
                    Logger.logDebug(logTag, "OcspUtil.STATUS_UNKNOWN");
                    // No assignment here, so the initial ERROR_UNKNOWN stands.
                    break;
                default:
                    Logger.logDebug(logTag, "OcspUtil status not defined");
                    break;
            }
        } catch (OcspParameterException e) {
            checkResult = STATUS_ERROR_EXCEPTION_PARAM;
            Logger.logException(e);
        } catch (OcspRequestException e) {
            checkResult = STATUS_ERROR_EXCEPTION_REQUEST;
            Logger.logException(e);
        } catch (OcspResponseException e) {
            checkResult = STATUS_ERROR_EXCEPTION_RESPONSE;
            Logger.logException(e);
        }

        // Only a GOOD status reaches true; revoked, unknown and each caught exception give false.
        return parseOcspResult(checkResult);
    }

    /**
     * @param connection SSL証明書を確認する接続
     * @return boolean SSLの結果で、正当のURLならtrue, 無効のURLならfalseを返す
     */
    public boolean checkSslConnection(HttpURLConnection connection) {
        String checkResult;
        try {
            OcspUtil.init(this.context);
            OcspConnection ocspConn = new OcspConnection(connection);
            // Returning from connect without an exception is the only path to STATUS_OK.
            ocspConn.connect();

            checkResult = STATUS_OK;
        } catch (OcspParameterException e) {
            checkResult = STATUS_ERROR_EXCEPTION_PARAM;
            Logger.logException(e);
        } catch (SSLPeerUnverifiedException e) {
            checkResult = STATUS_ERROR_EXCEPTION_PEER_UNVERIFIED;
            Logger.logException(e);
        } catch (SSLHandshakeException e) {
            checkResult = STATUS_ERROR_EXCEPTION_HANDSHAKE;
            Logger.logException(e);
        } catch (IOException e) {
            checkResult = STATUS_ERROR_EXCEPTION_IO;
            Logger.logException(e);
        }

        return parseSslResult(checkResult);
    }

    /**
     * @param url 指定のURL
     * @return boolean OCSPの結果で、正当のURLならtrue, 無効のURLならfalseを返す
     */
    public boolean checkOcsp(String url) {
        // Delegates to checkOcspStatus, which normalizes the URL before verifying it.
        return checkOcspStatus(url);
    }
}
