package app.auth.task;

import android.content.Context;

import lib.async.task.BackgroundTask;

/**
 * progress and error are only stored here: subclasses set them and checkService reads them after
 * the check. message is always null.
 */
abstract class ServiceCheckTask extends BackgroundTask<Void, Integer, String> {
	
    private int progress;

    private Exception error;

	protected final Context context;

	protected final String label;

	protected final int requestCode;
	 
	protected final int maxRetries;
	  
	protected final String message;
	  
	protected ServiceCheckTask(Context context, String label, int requestCode, int maxRetries) {
		this.context = context;
	    this.label = label;
	    this.requestCode = requestCode;
	    this.maxRetries = maxRetries;
	    this.message = null;
	}
	  
	protected int getProgress(){
		return this.progress;
	}

	protected Exception getError(){
		return error;
	}
	protected void setProgress(int progress){
		this.progress=progress;
	}
	protected void setError(Exception error){
		this.error = error;
	}
}
