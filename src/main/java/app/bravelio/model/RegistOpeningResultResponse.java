package app.bravelio.model;

/*
 * <br><b>type name</b>RegistOpeningResultResponse for response
 */
public class RegistOpeningResultResponse extends ApiResponse {

}
