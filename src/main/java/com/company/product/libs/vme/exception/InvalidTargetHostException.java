/*
 * Checked exception type that VmeManagerUnavailableException extends, so one catch of this type
 * handles both.
 */
package com.company.product.libs.vme.exception;

public class InvalidTargetHostException extends Exception {

	public InvalidTargetHostException() {
		super();
	}

	public InvalidTargetHostException(String message) {
		super(message);
	}

	public InvalidTargetHostException(String message, Throwable cause) {
		super(message, cause);
	}

}
