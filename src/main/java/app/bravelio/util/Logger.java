package app.bravelio.util;

/**
 * <b>class name</b>Logger
 * 
 * Print message to log
 * 
 *
 */
public class Logger {

  /**
   * All methods are empty, so calls have no effect, though their string arguments are still built.
   */
  public static void debug(String msg) {}

  public static void info(String msg) {}

  public static void error(String msg, Throwable cause) {}
}
