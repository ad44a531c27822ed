/*
 * Walks a throwable's cause chain, never testing the throwable itself, for a cause whose class is
 * exactly the given one.
 */
package ocsp;

/**
 * helper for checking cause exceptions
 *
 */
 class CauseChecker {

   /**
    * 指定したclassと同じexceptionがcauseにあればtrue.
    */
   static boolean hasCause(final Throwable t, Class<?> clazz) {

     Throwable tt = t;
     while( true ) {
       Throwable cause = tt.getCause();
       if (cause == null) return false;
       // Stops on a self-referencing cause.
       if (tt == cause) return false;
       if (cause.getClass() == clazz) return true;

       tt = cause;
     }
   }
}
