/*
 * Defines the shared contract for server calls. Subclasses supply the URL, build the request body
 * and parse a normal reply into the protected response field, while parseError here handles error
 * replies for all of them. Results are reported through the abstract error-code and error-message
 * accessors, which each subclass stores.
 */
package app.bravelio.model;

import android.text.TextUtils;

import app.bravelio.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <ul>
 * each API request and reply of Server
 * </ul>
 *
 */
public abstract class ServiceRequest {
  
  /**
   * 
   * generate request body.
   *  
   * @return body text of String
   */
  protected abstract String createBody();
  protected abstract void parseResponse(String body);
  protected abstract String getUrl();
  /**
   * 
   * get error code
   * 
   * @return error code
   */
  public abstract String getErrorCode();
  public abstract void setErrorCode(String errorCode);
  
  /**
   * 
   * get error message of String
   * 
   * @return error message of String
   */
  public abstract String getErrorMessage();
  public abstract void setErrorMessage(String errorMessage);

  /**
   * REPLY:response
   */
  protected ApiResponse response = null;

  /**
   * The header selects the format. "[XFWERROR]" reads a top-level systemErrorCode, "[X21ERROR]"
   * reads nested framework and business objects, and any other header leaves the error code
   * unchanged.
   */
  public void parseError(String body, String header) {
    // With no body there is nothing to parse, so the response is cleared and only a fallback code
    // based on the header is set.
    if (TextUtils.isEmpty(body)) {
      response = null;
      if ("[XFWERROR]".equals(header)) {
        this.setErrorCode("SVR_" + "ERRXFWERROR0");
      } else if ("[X21ERROR]".equals(header)) {
        this.setErrorCode("SVR_" + "ERRX21ERROR0");
      }
    } else {
      try {
        JSONObject json = new JSONObject(body);
        response = new ApiResponse();
        if ("[XFWERROR]".equals(header)) {
          if (json.has("systemErrorCode")) {
            response.systemErrorCode = json.getString("systemErrorCode");
            // For example, a systemErrorCode of "120000001" gives "SRV_ERR120000001".
            this.setErrorCode("SRV_ERR" + response.systemErrorCode);
          } else {
            this.setErrorCode("SVR_" + "ERRXFWERROR0");
          }
        } else if ("[X21ERROR]".equals(header)) {
          if (json.has("errorLevel")) response.errorLevel = json.getString("errorLevel");
          if (json.has("framework")) {
            if (json.getJSONObject("framework").has("systemErrorCode")) response.frameworkErrorCode = json.getJSONObject("framework").getString("systemErrorCode");
          }
          if (json.has("business")) {
            if (json.getJSONObject("business").has("businessErrorInfo")) response.businessErrorInfo = json.getJSONObject("business").getString("businessErrorInfo");
            if (json.getJSONObject("business").has("responseErrorCode")) response.responseErrorCode = json.getJSONObject("business").getString("responseErrorCode");
            if (json.getJSONObject("business").has("embeddedString")) response.embeddedStrings = json.getJSONObject("business").getJSONArray("embeddedString");
          }
          // Only responseErrorCode decides the code. The error level, framework code, info text
          // and embedded strings are stored but do not affect it.
          if (!TextUtils.isEmpty(response.responseErrorCode)) {
            this.setErrorCode("SRV_ERR" + response.responseErrorCode);
          } else {
            this.setErrorCode("SVR_" + "ERRX21ERROR0");
          }
        }
      } catch (JSONException e) {
        // irregular error
        Logger.error(e.getMessage(), e);
        // This is also reached when framework or business is present but is not a JSON object, or
        // when embeddedString is not an array.
        this.setErrorCode("LIB_ERR999999999");
        this.setErrorMessage(e.toString());
      }
    }
  }
}
