// Small working replacement for the map SDK's HttpException (the SDK is not served here): a
// runtime exception that carries the HTTP status to answer with.
package com.torrerio.services.rest;

import org.restlet.data.Status;

public class HttpException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Status status;

	public HttpException(Status status, String message, Throwable cause) {
		super(message, cause);
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}
}
