package com.company.product.libs.vme.exception;

/**
 * Signals that the target host could not be reached in time.
 */
public class VmeConnectionTimeoutException extends Exception {

	/**
	 * Checked exception that VmeFailures counts as the manager being unavailable.
	 */
	public VmeConnectionTimeoutException(String message) {
		super(message);
	}

	public VmeConnectionTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}

}
