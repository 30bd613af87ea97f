/*
 * Checked exception holding only the message it is given, so callers must catch or declare it.
 */
package com.company.product.libs.vme.exception;

/**
 * Signals that the manager refuses the request to this user (HTTP 403).
 */
public class AccessForbiddenException extends Exception {

	public AccessForbiddenException(String message) {
		super(message);
	}

}
