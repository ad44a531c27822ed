/*
 * Holds the outcome of an ID manager check: a Status plus a detail string. Only the status and the
 * last constructor argument are kept; the code and exception arguments are not stored.
 */
package app.auth.task;

public final class IdManagerResult {

	private Status status;

	private String detail;

	IdManagerResult(Status status, int detailCode, Exception detailException, String url) {
		this.status = status;
		this.detail = url;
	}

	public Status getResultCode() {
		return status;
	}

	public String getDetail() {
		return detail;
	}

	/**
	 * toString gives the two-digit code, "00" or "01", not the constant name.
	 */
	public static enum Status {
		SUCCESS("00"),
		FAILURE("01");

		private final String code;

		private Status(String code) {
			this.code = code;
		}

		@Override
		public String toString() {
			return this.code;
		}
	}

}
