package app.bravelio.model;

import android.text.TextUtils;

import app.bravelio.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistOpeningResultRequest extends ServiceRequest {
  
    @Override
    protected String getUrl() {
        // Unlike RegistPushKeyRequest, this endpoint is fixed and has no staging switch.
        return "https://api.notify.example/apl-push/3/1.0/regist_opening_result";
    }

    @Override
    protected String createBody() {
      // Stays null unless building the JSON succeeds.
      String requestBody = null;
        try {
          JSONObject json = new JSONObject();
            json.put("service_id", serviceId);
            json.put("platform", "02");
            json.put("package_name", packageName);
            // xAPL_msg_id and registration_id are always sent, even when empty; data_id and the
            // two times are optional.
            json.put("xAPL_msg_id", msgId);
          if (!TextUtils.isEmpty(dataId)) json.put("data_id", dataId);
            json.put("registration_id", registrationId);
          // Times are passed through as given; no format is checked or applied here.
          if (!TextUtils.isEmpty(notifiedTime)) json.put("notified_time", notifiedTime);
          if (!TextUtils.isEmpty(openedTime)) json.put("opened_time", openedTime);
            requestBody = json.toString();
        } catch (JSONException e) {
          // On failure the error code and message are set, and null is returned as the body.
          Logger.error(e.getMessage(), e);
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
          response = new RegistOpeningResultResponse();
          if (json.has("result")) {
            response.result = json.getString("result");
          }
          // A reply without "result" stops here with the format error code; response stays a
          // non-null but empty object.
          if (TextUtils.isEmpty(response.result)) {
            // 1.missing necessary parameter
            this.setErrorCode("LIB_ERR800000004");
            return;
          }

          // The reply carries no further fields; only the result code decides success or failure.
          if (!response.result.equals("999999999") && !response.result.equals("100000000")) {
            this.setErrorCode("SUCCESS" + response.result);
          } else {
            this.setErrorCode("SRV_ERR" + response.result);          
          }
          Logger.info("reply error code:" + getErrorCode());
        } catch (JSONException e) {
          // The exception is not logged here, unlike in the other requests.
          this.setErrorCode("LIB_ERR800000004");//JSON format error
          this.setErrorMessage(e.toString());
        }
      } else {
        // A null body clears any earlier response.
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

    /**
     * 
     * noOp 
     * 
     * @param openClassification open classification
     */
    public void noOp(String openClassification) {
    }

    private String msgId = "";
    /**
     * 
     * set Message ID 
     * 
     * @param msgId Message ID
     */
    public void setMsgId(String msgId) {
      this.msgId = msgId;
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
     * Push registration ID
     */
    private String registrationId = "";
    /**
     * 
     * set Push registration ID 
     * 
     * @param registrationId registration ID
     */
    public void setRegistrationId(String registrationId) {
      this.registrationId = registrationId;
    }
    
    private String notifiedTime = "";
    /**
     * 
     * set date time when arrival notification
     * 
     * @param notifiedTime notified time
     */
    public void setNotifiedTime(String notifiedTime) {
      this.notifiedTime = notifiedTime;
    }
    
    private String openedTime = "";
    /**
     * set date time when opened
     */
    public void setOpenedTime(String openedTime) {
      this.openedTime = openedTime;
    }
    
    
    /**
     * error code
     */
    private String errorCode = "";
    
    /**
     * 
     * get error code
     * 
     * @return error code of String
     */
    public String getErrorCode() {
        return errorCode;
    }
    
    private String errorMessage = "";
    
    /**
     * 
     * get error message
     * 
     * @return error message of String
     */
    public String getErrorMessage() {
      return errorMessage;
    }
    
    /**
     * 
     * setErrorCode(String)
     * 
     * @param errorCode error code of String
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
    public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
    }
}
