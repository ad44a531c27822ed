package app.bravelio.model;

/*
 * <br><b>type name</b>ConcentInfoResponse for response
 */
public class ConcentInfoResponse extends ApiResponse {
  /**
   * Null when the reply had no data_id.
   */
  public String dataId;
  public String permissionFlag;
}
