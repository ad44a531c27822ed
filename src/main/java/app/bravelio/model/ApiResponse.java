/*
 * Plain holder for fields read from a server reply, filled by both normal reply parsing and error
 * parsing.
 */
package app.bravelio.model;

import org.json.JSONArray;

public class ApiResponse {
  public String result;
  public String responseErrorCode;
  public String systemErrorCode;
  public String businessErrorInfo;
  public JSONArray embeddedStrings;
  public String errorLevel;
  public String frameworkErrorCode;
}
