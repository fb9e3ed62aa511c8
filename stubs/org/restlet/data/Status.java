// Small working replacement for Restlet's org.restlet.data.Status (the library is not served
// here): an HTTP status code with its reason.
package org.restlet.data;

public final class Status {

	public static final Status CLIENT_ERROR_BAD_REQUEST = new Status(400, "Bad Request");

	private final int code;
	private final String reasonPhrase;

	private Status(int code, String reasonPhrase) {
		this.code = code;
		this.reasonPhrase = reasonPhrase;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return reasonPhrase + " (" + code + ")";
	}
}
