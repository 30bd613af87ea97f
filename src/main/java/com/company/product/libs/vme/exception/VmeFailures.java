package com.company.product.libs.vme.exception;

import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Classification of client failures across the {@code exception} hierarchy so callers can act on a
 * failure without unwinding its {@link Throwable#getCause() cause chain} by hand.
 */
public final class VmeFailures {

	/**
	 * The deepest chain worth following; a backstop against a malformed throwable looping
	 * forever.
	 */
	private static final int MAX_CAUSE_DEPTH = 20;

	private VmeFailures() {}

	/**
	 * Tells whether {@code t} is a failure to reach or use the manager at all, as opposed to the
	 * manager rejecting this specific request.
	 *
	 * <p>The walk follows the cause chain so that wrapped transport failures are recognised too.
	 *
	 * @param t the failure to classify; may be {@code null} or have no recognisable cause.
	 * @return {@code true} when the manager was unavailable; {@code false} otherwise.
	 */
	public static boolean isManagerUnavailable(Throwable t) {
		int depth = 0;
		// A cause that returns itself ends the walk; the depth limit of 20 bounds longer cycles.
		for (Throwable cause = t; cause != null && depth < MAX_CAUSE_DEPTH; cause = cause.getCause() == cause ? null : cause.getCause(), depth++) {
			// InterruptedIOException covers socket timeouts, so wrapped read or connect timeouts
			// count as unavailability.
			if (cause instanceof SocketException || cause instanceof UnknownHostException || cause instanceof InterruptedIOException) {
				return true;
			}
			if (cause instanceof VmeConnectionTimeoutException || cause instanceof VmeManagerUnavailableException) {
				return true;
			}
			// Only 502, 503 and 504 count; statuses such as 401 or 404 are rejections of the
			// request.
			if (cause instanceof HttpException && ((HttpException) cause).isManagerUnavailable()) {
				return true;
			}
		}
		return false;
	}
}
