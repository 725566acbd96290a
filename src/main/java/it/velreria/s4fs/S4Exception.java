/*
 * Checked exception that ties each failure to an S4Status: the message starts with the status
 * name, and getStatusCode gives its number, for example 31 for AMAZON_CLIENT_EXCEPTION.
 */
package it.velreria.s4fs;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;

public class S4Exception extends Exception {

	private static final long serialVersionUID = 1L;

	private S4Status status;

	public S4Exception(S4Status status) {
		super(status.toString());
		this.status = status;
	}

	public S4Exception(S4Status status, String message) {
		super(status.toString() + message);
		this.status = status;
	}

	public S4Exception(S4Status status, Throwable cause) {
		super(status.toString() + ": " + cause.getMessage(), cause);
		this.status = status;
	}

	/**
	 * Amazon SDK errors map to AMAZON_CLIENT_EXCEPTION or AMAZON_SERVICE_EXCEPTION, with the
	 * cause's message after a colon.
	 */
	public S4Exception(AmazonClientException e) {
		this(S4Status.AMAZON_CLIENT_EXCEPTION, e);
	}

	public S4Exception(AmazonServiceException e) {
		this(S4Status.AMAZON_SERVICE_EXCEPTION, e);
	}

	public int getStatusCode() {
		return status.getCode();
	}
}
