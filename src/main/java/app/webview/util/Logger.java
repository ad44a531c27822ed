/*
 * Debug logging that prefixes each message with the calling class and method, taken from the
 * current stack, and writes only when AppSettings.DEBUG is set. Enter, leave and exception entries
 * use the fixed WebViewPackage tag, while the others take the caller's tag.
 */
package app.webview.util;

import android.util.Log;

import app.settings.store.AppSettings;

public class Logger {
	
	private static final String TAG = "WebViewPackage";
		
		public static void  logDebug(String tag,String logMessage){
			if(AppSettings.DEBUG)
				Log.d(tag, formatCaller(getCallerElement())+logMessage);
		}
		public static void  logDebugFormat(String tag,String format,Object ...obj){
			if(AppSettings.DEBUG)
				Log.d(tag, formatCaller(getCallerElement())+String.format(format,obj));
		}
		
		public static void logError(String tag,String logMessage){
			if(AppSettings.DEBUG){
				StackTraceElement caller =  getCallerElement();
				String formattedLog =formatCaller(caller)+logMessage;
				Log.e(tag,formattedLog );
			}
		}
		
		/**
		 * Example: logEnter("a", null, 3) called from Foo.bar logs "Foo.bar:enter(a, null, 3)".
		 */
		public static void  logEnter(Object...arguments){
			if(AppSettings.DEBUG){
				StackTraceElement caller =  getCallerElement();
				String formattedLog =formatCaller(caller) ;
				StringBuilder argList = new StringBuilder("enter(");
				boolean first = true;
				for(Object obj:arguments){
					if(!first)
						argList.append(", ");
					argList.append(stringify(obj));
					first = false;
				}
				argList.append(")");
				Log.d(TAG, String.format("%s%s",formattedLog,argList.toString()));
			}
		}

		private static String formatCaller(StackTraceElement caller) {		
			return String.format("%s.%s:",getSimpleClassName(caller),caller.getMethodName());
		}

		private static String getSimpleClassName(StackTraceElement caller) {
			String name =caller.getClassName();	
			// With no dot, lastIndexOf gives -1 and the full name is kept; nested classes keep
			// their $ suffix.
			int lastDot = name.lastIndexOf('.');
			return name.substring(lastDot+1);
		}

		private static StackTraceElement getCallerElement() {
			// Index 4 fits one call depth only: this helper must be called directly inside a
			// public logging method so that the frame reached is that method's caller, and any
			// extra wrapper level would report the wrong method.
			StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
			return caller;
		}

		private static String stringify(Object obj) {
			return obj!=null ? obj.toString():"null";
		}
		
		public static void  logLeave(){
			if(AppSettings.DEBUG) {
				StackTraceElement caller = getCallerElement();
				String formattedLog = formatCaller(caller);
				Log.d(TAG, String.format("%sleave()", formattedLog));
			}
		}
		
		public static void  logLeaveWithValue(Object retVal){
			if(AppSettings.DEBUG) {
				StackTraceElement caller = getCallerElement();
				String formattedLog = formatCaller(caller);
				Log.d(TAG, String.format("%sleave(%s)", formattedLog, stringify(retVal)));
			}
		}	
		
		public static void logErrorWithCause(String tag,String logMessage,Throwable cause){
			if(AppSettings.DEBUG)
				Log.e(tag, formatCaller(getCallerElement())+logMessage, cause);
		}

		public static void logException(Throwable ex){
			// Exceptions are logged at info level together with their stack trace.
			if(AppSettings.DEBUG)
			Log.i(TAG,String.format("%s Exception! ",formatCaller(getCallerElement())),ex );
		}
}
