/*
 * Checked exception holding only the message it is given, so callers must catch or declare it.
 */
package com.company.product.libs.vme.exception;

/**
 * Signals that the manager rejects the credentials or the bearer token (HTTP 401).
 */
public class AuthInvalidException extends Exception {

	public AuthInvalidException(String message) {
		super(message);
	}

}
