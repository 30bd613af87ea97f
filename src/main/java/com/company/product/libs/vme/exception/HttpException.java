package com.company.product.libs.vme.exception;

import com.company.product.libs.vme.util.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Exception carrying an HTTP status, the response reason and the raw response
 * body of a failed manager REST call.
 *
 * <p>Manager error responses may be JSON ({@code {"msg": ...}});
 * {@link #getManagerMessage()} extracts the manager-supplied message when present so that
 * callers can render it verbatim.
 */
@SuppressWarnings("serial")
public class HttpException extends IOException {

	/**
	 * Maximum length of a body snippet quoted in a message.
	 */
	private static final int SUMMARY_MAX_LENGTH = 200;

	/**
	 * With (?is), matching ignores case and lets dot cross newlines, so a title spanning lines
	 * still matches; the reluctant group stops at the first closing tag.
	 */
	private static final Pattern HTML_TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");
	private static final Pattern HTML_HEADING = Pattern.compile("(?is)<h[1-3][^>]*>(.*?)</h[1-3]>");
	/**
	 * Script and style blocks are listed before the generic tag alternative so that their whole
	 * contents are removed, not just their tags.
	 */
	private static final Pattern HTML_NOISE = Pattern.compile("(?is)<script.*?</script>|<style.*?</style>|<[^>]+>");
	private static final Pattern WHITESPACE = Pattern.compile("\\s+");

	private final int responseCode;
	private final String reason;
	private final String responseBody;

	/**
	 * @param responseCode the HTTP status code returned by the manager.
	 * @param reason the HTTP status reason phrase returned along with the code.
	 */
	public HttpException(int responseCode, String reason) {
		this(responseCode, reason, null);
	}

	/**
	 * @param responseCode the HTTP status code returned by the manager.
	 * @param reason the HTTP status reason phrase returned along with the code.
	 * @param responseBody the raw response body; may be {@code null}. May be a manager JSON
	 * payload, a server error page, or anything else.
	 */
	public HttpException(int responseCode, String reason, String responseBody) {
		// The message is built before any field is set, so describe has to be static and work only
		// from the arguments.
		super(describe(responseCode, reason, responseBody));
		this.responseCode = responseCode;
		this.reason = reason;
		this.responseBody = responseBody;
	}

	public String getReason() {
		return this.reason;
	}

	public int getResponseCode() {
		return this.responseCode;
	}

	public String getResponseBody() {
		return this.responseBody;
	}

	/**
	 * Extracts the human-readable message from the manager JSON response body if present.
	 *
	 * @return manager supplied message, or a description of the status and body when the body
	 * is absent or not the expected JSON shape.
	 */
	public String getManagerMessage() {
		String parsed = parseBody(this.responseBody);
		if (parsed != null && !parsed.isEmpty()) {
			return parsed;
		}
		return describe(this.responseCode, this.reason, this.responseBody);
	}

	/**
	 * Tells whether the status is a gateway or availability failure ({@code 502}, {@code 503}
	 * or {@code 504}), as opposed to the manager rejecting this request.
	 */
	public boolean isManagerUnavailable() {
		return isUnavailable(this.responseCode);
	}

	/**
	 * Builds the message for a failure with no more specific representation of it.
	 *
	 * <p>An availability status reads as the manager not being available, with the body
	 * summary as supporting detail; any other status is followed by the body summary.
	 *
	 * @param responseCode the HTTP status code of the failed response.
	 * @param reason the status reason phrase; may be {@code null}.
	 * @param responseBody the raw response body; may be {@code null}.
	 * @return a human readable description of the failure.
	 */
	static String describe(int responseCode, String reason, String responseBody) {
		// A blank reason is dropped, so (404, " Not Found ") gives "HTTP 404 Not Found" and (404,
		// null) gives "HTTP 404".
		String status = "HTTP " + responseCode + (reason == null || reason.isBlank() ? "" : " " + reason.trim());
		String summary = summarizeBody(responseBody);
		if (isUnavailable(responseCode)) {
			// For example, 503 with body {"msg":"down"} gives "The manager is not available (HTTP
			// 503); it answered with down".
			return "The manager is not available (" + status + ")" + (summary == null ? "" : "; it answered with " + summary);
		}
		return summary == null ? status : status + ": " + summary;
	}

	private static boolean isUnavailable(int responseCode) {
		return responseCode == 502 || responseCode == 503 || responseCode == 504;
	}

	/**
	 * Reduces a response body to one readable line.
	 *
	 * <p>A JSON error body surfaces {@code msg} and any per-field {@code errors}. An HTML page
	 * is reduced to what its {@code <title>} and headings say, rather than echoed as raw markup.
	 * Any other body is returned as its first line, tags stripped.
	 *
	 * @param body the raw response body; may be {@code null}.
	 * @return the readable body summary, or {@code null} when there is nothing worth quoting.
	 */
	static String summarizeBody(String body) {
		if (body == null || body.isBlank()) {
			return null;
		}
		String parsed = parseBody(body);
		if (parsed != null && !parsed.isEmpty()) {
			return cap(parsed);
		}
		if (isHtml(body)) {
			return htmlSummary(body);
		}
		String text = stripMarkup(body);
		if (text.isEmpty()) {
			return null;
		}
		// Only plain text still has line breaks after stripMarkup, so only its first line is
		// quoted.
		int lineEnd = text.indexOf('\n');
		return cap(lineEnd < 0 ? text : text.substring(0, lineEnd).trim());
	}

	static boolean isHtml(String body) {
		String start = body.stripLeading();
		// This is a case-insensitive prefix check after leading whitespace. A fragment starting
		// with some other tag is not treated as HTML and goes through stripMarkup instead.
		return start.regionMatches(true, 0, "<!doctype", 0, 9) || start.regionMatches(true, 0, "<html", 0, 5);
	}

	private static String htmlSummary(String body) {
		String title = "";
		Matcher titleMatch = HTML_TITLE.matcher(body);
		if (titleMatch.find()) {
			title = stripMarkup(titleMatch.group(1));
		}
		StringBuilder headings = new StringBuilder();
		Matcher headingMatch = HTML_HEADING.matcher(body);
		while (headingMatch.find()) {
			String heading = stripMarkup(headingMatch.group(1));
			if (!heading.isEmpty()) {
				if (headings.length() > 0) {
					headings.append(' ');
				}
				headings.append(heading);
			}
		}

		StringBuilder summary = new StringBuilder("the web page");
		if (!title.isEmpty()) {
			summary.append(" \"").append(title).append('"');
		}
		if (headings.length() > 0) {
			summary.append(" (\"").append(headings).append("\")");
		}
		if (title.isEmpty() && headings.length() == 0) {
			// Nothing structured to quote; fall back to whatever text the page carries.
			String text = stripMarkup(body);
			if (!text.isEmpty()) {
				summary.append(" \"").append(text).append('"');
			}
		}
		return cap(summary.toString());
	}

	private static String stripMarkup(String text) {
		// Tags become spaces rather than nothing, so "<b>a</b><i>b</i>" reads "a b" instead of
		// "ab".
		String plain = HTML_NOISE.matcher(text).replaceAll(" ");
		// Input containing markup has all whitespace collapsed to single spaces; plain text keeps
		// its line breaks so that its first line can be taken.
		return WHITESPACE.matcher(plain).replaceAll(text.indexOf('<') >= 0 ? " " : "$0").replaceAll("[ \\t]+", " ").trim();
	}

	private static String cap(String text) {
		// A 250-character text becomes its first 199 characters plus an ellipsis, 200 in total.
		return text.length() <= SUMMARY_MAX_LENGTH ? text : text.substring(0, SUMMARY_MAX_LENGTH - 1) + "\u2026";
	}

	/**
	 * Tries to parse {@code body} as a manager error JSON object.
	 *
	 * @param body the candidate JSON body; may be {@code null}.
	 * @return a concatenation of the {@code msg} field plus any per-field {@code errors} entries
	 * when the body is a JSON object containing either, otherwise {@code null}.
	 */
	private static String parseBody(String body) {
		if (body == null || body.isEmpty()) {
			return null;
		}
		try {
			// Any exception from parsing is caught below, so a body that is not JSON yields null
			// and is then summarised as HTML or text.
			Map<?, ?> root = JsonUtils.fromJson(body, Map.class);
			if (root == null) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			Object msg = root.get("msg");
			// A msg that is not a non-empty string is ignored.
			if (msg instanceof String && !((String) msg).isEmpty()) {
				sb.append(msg);
			}
			Object errors = root.get("errors");
			if (errors instanceof Map) {
				List<String> parts = new ArrayList<>();
				// Error values are joined in map order, so
				// {"msg":"Invalid","errors":{"name":"required"}} gives "Invalid: required".
				for (Object value : ((Map<?, ?>) errors).values()) {
					if (value != null && !String.valueOf(value).isEmpty()) {
						parts.add(String.valueOf(value));
					}
				}
				if (!parts.isEmpty()) {
					if (sb.length() > 0) {
						sb.append(": ");
					}
					sb.append(String.join("; ", parts));
				}
			}
			return sb.length() > 0 ? sb.toString() : null;
		} catch (Exception ignore) {
			return null;
		}
	}
}
