/*
 * Builds FAILURE results from a code and error, with a null detail.
 */
package app.auth.task;

class ResultFactory {
	public static IdManagerResult failure(int code,Exception error){
	    return new IdManagerResult(IdManagerResult.Status.FAILURE, code, error, null);
	}
}
