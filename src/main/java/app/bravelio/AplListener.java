package app.bravelio;

/**
 * Receives the push server's answers; every method is called on the main thread.
 */
public interface AplListener {

  /**
   * @param errCode "SUCCESS" plus the server's result, or the error code of the request
   * @param permissionFlag the push permission the server holds
   */
  void onInquiryResult(String errCode, String message, boolean permissionFlag);

  /**
   * Same arguments as onInquiryResult.
   */
  void onPushKeyResult(String errCode, String message, boolean permissionFlag);

  /**
   * No permission flag, since an opening report carries none.
   */
  void onOpenModelResult(String errCode, String message);
}
