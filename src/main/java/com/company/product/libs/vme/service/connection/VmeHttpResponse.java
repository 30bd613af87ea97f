/*
 * Immutable result of one call: status code, response body text, selected headers and the reason
 * phrase. VmeConnection builds it after reading the body fully, so the content is still available
 * after the connection is released.
 */
package com.company.product.libs.vme.service.connection;

import java.util.List;
import java.util.Map;

public class VmeHttpResponse {

    private final int statusCode;
    private final String content;
    private final Map<String, List<String>> headers;
    private final String reason;

    public VmeHttpResponse(int statusCode, String content, Map<String, List<String>> headers, String reason) {
        this.statusCode = statusCode;
        this.content = content;
        this.headers = headers;
        this.reason = reason;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getContent() {
        return content;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public String getReason() {
        return reason;
    }
}
