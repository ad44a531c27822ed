/*
 * Registers a push key with the server. The setters collect service, package, device,
 * registration, permission and carrier values, createBody turns them into JSON, and parseResponse
 * maps the reply into a RegistPushKeyResponse and an error code. The constructor chooses between a
 * staging address and a production address. Errors are recorded in the error-code and
 * error-message fields rather than thrown, so a caller checks getErrorCode after building the body
 * and again after parsing.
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
public class RegistPushKeyRequest extends ServiceRequest {
  
  /**
   * Because url is static, each construction overwrites it for every instance. The flag passed to
   * the most recently built request therefore decides where all of them post.
   */
  public RegistPushKeyRequest(boolean isDebugFlg) {
    if (isDebugFlg) {
      url = "https://staging.notify.example/apl-push/1/1.0/regist_push_key";
    } else {
      url = "https://api.notify.example/apl-push/1/1.0/regist_push_key";
    }
  }
  
    @Override
    protected void parseResponse(String body) {
      if (body != null) {
        try {
          JSONObject json = new JSONObject(body);
          response = new RegistPushKeyResponse();
          if (json.has("result")) {
            response.result = json.getString("result");
          }
          // An absent or empty result ends parsing with LIB_ERR800000004 before the optional
          // data_id, registration_id and permission_flag fields are read.
          if (TextUtils.isEmpty(response.result)) {
            //1.missing necessary parameter 
            this.setErrorCode("LIB_ERR800000004");
            return;
          }

          if (json.has("data_id")) {
            ((RegistPushKeyResponse)response).dataId = json.getString("data_id");
          }
          if (json.has("registration_id")) {
            ((RegistPushKeyResponse)response).registrationId = json.getString("registration_id");
          }
          if (json.has("permission_flag")) {
            ((RegistPushKeyResponse)response).permissionFlag = json.getString("permission_flag");
          }

        // Results 999999999 and 100000000 become SRV_ERR codes, and any other non-empty result
        // becomes a SUCCESS code. For example, "000000000" gives "SUCCESS000000000".
        if (!response.result.equals("999999999") && !response.result.equals("100000000")) {
            this.setErrorCode("SUCCESS" + response.result);
          } else {
            this.setErrorCode("SRV_ERR" + response.result);          
          }
          Logger.info("reply error code:" + getErrorCode());
        } catch (JSONException e) {
          // irregular error
          Logger.error(e.getMessage(), e);
          // Malformed JSON lands here. By this point response may already hold a new
          // RegistPushKeyResponse with only some of its fields set.
          this.setErrorCode("LIB_ERR800000004");//JSON format error
          this.setErrorMessage(e.toString());
        }
      } else {
        // A null body clears response and keeps the current error code.
        response = null;
      }
    }
    
    /**
     * request URL
     */
    private static String url;
    
    /**
     * registered service ID
     */
    private String serviceId = "";
    
    /**
     * registered Application ID
     */
    private String packageName = "";

    /**
     * 
     * set service ID
     * 
     * @param serviceId registered service ID
     */
    public void setServiceId(String serviceId) {
      this.serviceId = serviceId;
    }
    
    /**
     * 
     * set package name
     * 
     * @param packageName registered Application ID
     */
    public void setPackageName(String packageName) {
      this.packageName = packageName;
    }

    private String dataId = "";
    /**
     * 
     * set Device identification data 
     * 
     * @param dataId device identification data
     */
    public void setDataId(String dataId) {
      this.dataId = dataId;
    }

    /**
     * This is option.
     */
    private String registrationId = "";
    /**
     * 
     * set registration ID 
     * 
     * @param registrationId registration ID
     */
    public void setRegistrationId(String registrationId) {
      this.registrationId = registrationId;
    }
    
    private String permissionFlag = "";
    /**
     * 
     * set permission flg 
     * 
     * @param permissionFlag permission flag
     */
    public void setPermissionFlag(String permissionFlag) {
      this.permissionFlag = permissionFlag;
    }
    
    /**
     * Like dataId, registrationId and permissionFlag, this field is left out of the body while it
     * is empty, so the default empty string means the field is not sent.
     */
    private String carrierInfo = "";
    /**
     * 
     * set Carrier dependent information 
     * 
     * @param carrierInfo carrier dependent information
     */
    public void setCarrierInfo(String carrierInfo) {
      this.carrierInfo = carrierInfo;
    }
    
    @Override
    protected String createBody() {
      String requestBody = null;
        try {
          JSONObject json = new JSONObject();
          json.put("service_id", serviceId);
          // Platform is always the literal "02". The service_id and package_name fields are sent
          // even when empty, while the four fields below are sent only when non-empty.
          json.put("platform", "02");
          json.put("package_name", packageName);
          if (!TextUtils.isEmpty( dataId ))  json.put("data_id", dataId);
        if (!TextUtils.isEmpty( registrationId )) json.put("registration_id", registrationId);
        if (!TextUtils.isEmpty( permissionFlag )) json.put("permission_flag", permissionFlag);
        if (!TextUtils.isEmpty( carrierInfo )) json.put("carrier_info", carrierInfo);
          requestBody = json.toString();
        } catch (JSONException e) {
          // A JSON failure leaves the body null and sets LIB_ERR999999999.
          this.setErrorCode("LIB_ERR999999999");
          this.setErrorMessage(e.toString());
        }
        return requestBody;
    }

    @Override
    protected String getUrl() {
        // Returns whichever address the most recent constructor call stored.
        return url;
    }

  /**
   * 
   * noOp
   * 
   * @param requestPermissionClass its permission class
   */
  public void noOp(String requestPermissionClass) {
  }
    
    
    /**
     * error code
     */
    private String errorCode = "";

    @Override
    public String getErrorCode() {
        return errorCode;
    }
    
    private String errorMessage = "";
    
    @Override
    public String getErrorMessage() {
        return errorMessage;
    }
    
    /**
     * parseResponse, createBody and the inherited parseError all report through this setter, so
     * each call replaces the previous code.
     */
    @Override
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
    }

  /**
   * @return response
   */
  public RegistPushKeyResponse getResponse() {
    // Returns null when nothing was parsed, or when parseError replaced the reply with a plain
    // ApiResponse.
    if (this.response instanceof RegistPushKeyResponse) {
      return (RegistPushKeyResponse)this.response;
    }else {
      return null;
    }
  }
}
