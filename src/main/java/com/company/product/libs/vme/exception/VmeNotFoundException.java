package com.company.product.libs.vme.exception;

/**
 * Signals a specific resource lookup did not match any item in the response.
 */
public class VmeNotFoundException extends Exception {

	/**
	 * Checked exception that is not among the types VmeFailures counts as unavailability.
	 */
	public VmeNotFoundException(String message) {
		super(message);
	}

	public VmeNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

}
