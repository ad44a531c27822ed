package app.auth.task;

/**
 * Callers still build their message strings even though log discards them.
 */
class Logger {

  // Logging is disabled; messages are discarded.
  public static void log(String message) {
  }

}
