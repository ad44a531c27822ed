/*
 * Wraps an HttpURLConnection in an OcspConnection that uses this connector's cache setting, and
 * initialises OcspUtil with the given context on every call. Returns null when the library rejects
 * the parameters. stubMode is only logged.
 */
package app.bravelio.util;

import android.content.Context;

import ocsp.OcspConnection;
import ocsp.OcspUtil;

import com.nttdocomo.android.ocsplib.exception.OcspParameterException;

import java.net.HttpURLConnection;

public class OcspConnector {

  int stubMode = -9999;
  boolean cacheEnabled = true;
  private int statusCode = -9999;

  public int getStatusCode() {
    return statusCode;
  }

  public OcspConnection requestOcsp(Context context, HttpURLConnection conn) {
    OcspConnection ocspConn;
    try {
      OcspUtil.init(context);
      ocspConn = new OcspConnection(conn);

      Logger.info("[ocsp] cache:" + cacheEnabled);
      ocspConn.setUseCache(cacheEnabled);

      Logger.info("[ocsp] stubMode:" + stubMode);
      return ocspConn;

    } catch (OcspParameterException e) {
      Logger.error(e.getMessage(), e);
      return null;
    }
  }
}
