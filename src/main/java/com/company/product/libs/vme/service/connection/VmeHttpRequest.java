/*
 * Immutable description of one HTTP call, created only through static factories because the
 * constructor is private. Each factory fixes the method, and the two-argument forms also choose a
 * JSON content type. VmeConnection reads these fields to build the Apache request: it sets
 * Content-Type only when the type is non-empty and a body only when content is non-null.
 */
package com.company.product.libs.vme.service.connection;

public class VmeHttpRequest {

    public enum REQUEST_METHOD {
        GET, POST, PUT, DELETE
    }

    private final String url;
    private final REQUEST_METHOD method;
    private final String contentType;
    private final String content;
    private final String[] returnHeaders;

    public static VmeHttpRequest get(String url) {
        return new VmeHttpRequest(url, REQUEST_METHOD.GET, null, null, null);
    }

    public static VmeHttpRequest post(String url, String contentType, String content) {
        return new VmeHttpRequest(url, REQUEST_METHOD.POST, contentType, content, null);
    }

    public static VmeHttpRequest post(String url, String content) {
        // The JSON type is set only when there is content, so post(url, null) sends neither
        // Content-Type nor body.
        return post(url, content == null ? null : "application/json", content);
    }

    public static VmeHttpRequest put(String url, String contentType, String content) {
        return new VmeHttpRequest(url, REQUEST_METHOD.PUT, contentType, content, null);
    }

    public static VmeHttpRequest put(String url, String content) {
        // Unlike post, this always sets the JSON type, so put(url, null) sends Content-Type with
        // no body; the two-argument delete behaves the same way.
        return put(url, "application/json", content);
    }

    public static VmeHttpRequest delete(String url, String contentType, String content) {
        return new VmeHttpRequest(url, REQUEST_METHOD.DELETE, contentType, content, null);
    }

    public static VmeHttpRequest delete(String url, String content) {
        return delete(url, "application/json", content);
    }

    private VmeHttpRequest(
            String url,
            REQUEST_METHOD method,
            String contentType,
            String content,
            String[] returnHeaders
    ) {
        this.url = url;
        this.method = method;
        this.contentType = contentType;
        this.content = content;
        this.returnHeaders = returnHeaders;
    }

    public String getUrl() {
        return url;
    }

    public REQUEST_METHOD getMethod() {
        return method;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }

    /**
     * Names of response headers to copy into VmeHttpResponse; null or empty copies none.
     */
    public String[] getReturnHeaders() {
        return returnHeaders;
    }
}
