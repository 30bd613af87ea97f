package com.company.product.libs.vme.exception;

/**
 * Thrown when the login endpoint of the configured target host answers with a failure
 * rather than a token, so the HPE Morpheus manager is treated as not available.
 */
public class VmeManagerUnavailableException extends InvalidTargetHostException {

/**
 * getMessage always returns this fixed text; the status and body go into getDetail.
 */
public static final String MESSAGE = "The HPE Morpheus manager is not available";

	private final String detail;

	public VmeManagerUnavailableException(int responseCode, String reason, String responseBody) {
		super(MESSAGE);
		// For example, 401 "Unauthorized" with no body gives "login answered HTTP 401
		// Unauthorized".
		this.detail = "login answered " + HttpException.describe(responseCode, reason, responseBody);
	}

	public String getDetail() {
		return this.detail;
	}

	/**
	 * The detail is in the string form so that call sites logging the exception include it.
	 */
	@Override
	public String toString() {
		return super.toString() + " [" + this.detail + "]";
	}
}
