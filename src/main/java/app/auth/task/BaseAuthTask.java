package app.auth.task;

import android.content.Context;

import android.os.AsyncTask;

/**
 * errorCode and error are only stored here: subclasses set them and checkService reads them after
 * the check. message is always null.
 */
abstract class BaseAuthTask extends AsyncTask<Void, Integer, String> {
	
    /**
     * Stays 0 until reportError sets it; a later call overwrites an earlier code.
     */
    private int errorCode;

    /**
     * Null until handleError sets it; only the last exception passed in is kept.
     */
    private Exception error;

	protected final Context context;

	protected final String clientId;

	protected final int sdkVersion;
	 
	protected final int launchParams;
	  
	protected final String message;

	protected final String packageName;
	  
	protected BaseAuthTask(Context context, String clientId, int sdkVersion, int launchParams) {
		this.context = context;
	    this.clientId = clientId;
	    this.sdkVersion = sdkVersion;
	    this.launchParams = launchParams;
	    this.message = null;
	    // Read once here, so context must be non-null when the task is built.
	    this.packageName = context.getPackageName();
	}
	  
	protected int getErrorCode(){
		return this.errorCode;
	}

	protected Exception getError(){
		return error;
	}
	protected void reportError(int errorCode){
		this.errorCode=errorCode;
	}
	protected void handleError(Exception error){
		this.error = error;
	}
}
