/*
 * Builds the JSON body for a consent-info call to a fixed URL and turns the reply into a
 * ConcentInfoResponse plus an error code. createBody and parseResponse record failures through
 * setErrorCode and setErrorMessage instead of throwing, so callers read getErrorCode after each
 * step. getResponse returns the parsed reply only when parseResponse produced a
 * ConcentInfoResponse.
 */
package app.bravelio.model;

import android.text.TextUtils;

import app.bravelio.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ConcentInfoRequest extends ServiceRequest {
  
    @Override
    protected String getUrl() {
        return "https://api.notify.example/apl-push/2/1.0/get_concent_info";
    }

    @Override
    protected String createBody() {
      String requestBody = null;
      try {
        JSONObject json = new JSONObject();
        json.put("service_id", serviceId);
        // Platform is always sent as the literal "02". The data_id field is sent only when it is
        // non-empty.
        json.put("platform", "02");
        json.put("package_name", packageName);
      if (!TextUtils.isEmpty( dataId ))  json.put("data_id", dataId);
        json.put("registration_id", registrationId);
        requestBody = json.toString();
      } catch (JSONException e) {
        // On a JSON failure the body stays null and the error code becomes LIB_ERR999999999.
        this.setErrorCode("LIB_ERR999999999");
        this.setErrorMessage(e.toString());
        }
        return requestBody;
    }

    @Override
    protected void parseResponse(String body) {
      if (body != null) {
        try {
          JSONObject json = new JSONObject(body);
          response = new ConcentInfoResponse();
        if (json.has("result")) {
            response.result = json.getString("result");
          }
          // A reply with no result, or an empty one, stops here with LIB_ERR800000004, and dataId
          // and permissionFlag stay unset.
          if (TextUtils.isEmpty(response.result)) {
            // 1.missing necessary parameter
            this.setErrorCode("LIB_ERR800000004");
            return;
          }
        if (json.has("data_id")) {
            ((ConcentInfoResponse)response).dataId = json.getString("data_id");
          }
        if (json.has("permission_flag")) {
            ((ConcentInfoResponse)response).permissionFlag = json.getString("permission_flag");
          }

          // Only the results 999999999 and 100000000 count as server errors. For example,
          // "000000000" yields "SUCCESS000000000", while "100000000" yields "SRV_ERR100000000".
          if (!response.result.equals("999999999") && !response.result.equals("100000000")) {
            this.setErrorCode("SUCCESS" + response.result);
          } else {
            this.setErrorCode("SRV_ERR" + response.result);
          }
          Logger.info("reply error code:" + getErrorCode());
        } catch (JSONException e) {
          this.setErrorCode("LIB_ERR800000004");//JSON format error
          this.setErrorMessage(e.toString());
        }
      } else {
        // A null body clears any earlier response and leaves the error code as it was.
        response = null;
      }
    }
    
    /**
     * registered service ID
     */
    private String serviceId = "";
    
    /**
     * registered Application ID
     */
    private String packageName = "";

    private String dataId = "";

    private String registrationId = "";
    
    
    /**
     * error code
     */
    private String errorCode = "";
    
    public String getErrorCode() {
        return errorCode;
    }
    
    private String errorMessage = "";
    
    public String getErrorMessage() {
        return errorMessage;
    }
    
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

  /**
   * @return response
   */
  public ConcentInfoResponse getResponse() {
    // Returns null when response is null or of another type, such as the plain ApiResponse set by
    // parseError.
    if (this.response instanceof ConcentInfoResponse) {
      return (ConcentInfoResponse)this.response;
    }else {
      return null;
    }
  }
}
