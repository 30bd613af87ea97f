/*
 * Checked exception offering each standard Throwable constructor form.
 */
package com.company.product.libs.vme.exception;

public class VmeException extends Exception {

	public VmeException() {
		super();
	}

	public VmeException(String message) {
		super(message);
	}

	public VmeException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Message becomes cause.toString(), or null when cause is null.
	 */
	public VmeException(Throwable cause) {
		super(cause);
	}

}
