package app.bravelio.model;

/**
 * <ul>
 * each API request and reply of Server
 * </ul>
 *
 */
public class RegistPushKeyResponse extends ApiResponse {
  /**
   * device data
   */
  public String dataId;
  /**
   * permission flag
   */
  public String permissionFlag;
  
  /**
   * registration ID
   */
  public String registrationId;
}
