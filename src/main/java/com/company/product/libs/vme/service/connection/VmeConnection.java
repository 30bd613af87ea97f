/*
 * Wraps one HTTPS client bound to a single host and port and sends VME API calls through it,
 * optionally via a proxy transporter. The constructor builds the client at once. get, post, put
 * and delete all go through sendRequestGetResponse, which resolves relative URLs, adds the stored
 * Bearer token and retries on selected status codes; postMultipart sends once without retries.
 * Debug logging uses static fields that setDebugMode sets for every instance. close releases the
 * client, and no request may be sent after it.
 */
package com.company.product.libs.vme.service.connection;

import com.company.product.libs.vme.VmeConstants;
import com.company.product.libs.vme.proxy.ProxyTransporterHostInfo;
import com.nakivo.proxy.connection.HttpClientConfig;
import com.nakivo.proxy.connection.HttpClientContext;
import com.nakivo.proxy.connection.ProxyEndpointInfo;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NoHttpResponseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;

public class VmeConnection implements AutoCloseable {

    private static final String SERVER_URL_TEMPLATE = "https://%s";

    private final String serverUrl;
    private final ProxyTransporterHostInfo proxyTransporterInfo;
    /**
     * Set from outside after construction. Every request built later, except
     * postFormUnauthenticated, carries it as an Authorization Bearer header, and null means no
     * header.
     */
    private String bearerAccessToken;
    /**
     * Set to null by close; every send path dereferences it, so a closed connection cannot be
     * reused.
     */
    private HttpClientContext httpClient;

    /**
     * Static and volatile: setDebugMode changes logging for all instances at once, and other
     * threads see the new values. Each log statement checks both debugMode and a non-null logger.
     */
    private static volatile boolean debugMode;
    private static volatile boolean logPasswordsInDebugMode;
    private static volatile Logger logger;

    /**
     * Maximum retries after the first attempt, shared between no-response failures and retryable
     * status codes, so one call executes at most seven times.
     */
    private static final int RETRY_COUNT = 6;
    /**
     * Seconds slept between status-code retries; no-response retries do not sleep.
     */
    private static final int DEFAULT_RETRY_AFTER = 10;
    /**
     * Replaces an outgoing body in debug logs when the body contains password= and password
     * logging is off.
     */
    private static final String SENSITIVE_STRING = "[*********]";

    /**
     * The HTTP client is created here, so a failure in its setup surfaces from the constructor.
     * setDebugMode must run before construction for the client debug line to be logged.
     */
    public VmeConnection(String host, Integer port, ProxyTransporterHostInfo proxyTransporter) throws Exception {
        this.serverUrl = String.format(SERVER_URL_TEMPLATE, host + ":" + port);
        this.proxyTransporterInfo = proxyTransporter;
        this.httpClient = createHttpClient();
    }

    /**
     * Safe to call twice, because the second call sees a null client and does nothing. Any failure
     * while closing is printed, not thrown.
     */
    @Override
    public void close() throws Exception {
        try {
            if (httpClient != null) {
                httpClient.close();
                httpClient = null;
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Static, so it affects every connection. The logger is assigned before the flags, and a null
     * logger keeps logging off even when debug is true.
     */
    public static void setDebugMode(boolean debug, boolean logPasswords, Logger log) {
        logger = log;
        debugMode = debug;
        logPasswordsInDebugMode = logPasswords;

        if(log != null) {
            log.info("lib-vme-ai entering debug mode.");
        }
    }

    public String toFullForm(String url) {
        if (url.startsWith("https://")) return url;
        return this.serverUrl + url;
    }

    public String getBearerAccessToken() {
        return bearerAccessToken;
    }

    public void setBearerAccessToken(String bearerAccessToken) {
        this.bearerAccessToken = bearerAccessToken;
    }

    /**
     * The HTTP verb sent by these four methods comes from the request object, not from which
     * method is called. Each one attaches the Bearer token and goes through the retry loop.
     */
    public VmeHttpResponse get(String url) throws Exception {
        return sendRequestGetResponse(VmeHttpRequest.get(url), true);
    }

    public VmeHttpResponse post(VmeHttpRequest request) throws Exception {
        return sendRequestGetResponse(request, true);
    }

    public VmeHttpResponse put(VmeHttpRequest request) throws Exception {
        return sendRequestGetResponse(request, true);
    }

    public VmeHttpResponse delete(VmeHttpRequest request) throws Exception {
        return sendRequestGetResponse(request, true);
    }

    /**
     * POST a form-encoded body to the given URL without attaching the Bearer token.
     */
    public VmeHttpResponse postFormUnauthenticated(String url, String formBody) throws Exception {
        // In debug mode the body is logged only after logOutgoingMessage masks it when it contains
        // password=.
        VmeHttpRequest request = VmeHttpRequest.post(url, "application/x-www-form-urlencoded", formBody);
        return sendRequestGetResponse(request, false);
    }

    /**
     * Upload a binary blob as a multipart/form-data POST.
     *
     * @param url         relative URL (will be normalized to {@code https://host:port}+url).
     * @param fileName    filename embedded in Content-Disposition.
     * @param contentType optional MIME string (e.g. {@code application/json}); when {@code null}
     *                    or empty the part falls back to {@code application/octet-stream}.
     * @param fileBytes   raw bytes to upload.
     * @param extraFields optional extra form fields included alongside the file.
     * @return the VME response.
     */
    public VmeHttpResponse postMultipart(String url, String fileName, String contentType,
                                         byte[] fileBytes, java.util.Map<String, String> extraFields) throws Exception {
        // Built apart from sendRequestGetResponse, so this upload gets no retries, no interrupt
        // translation and always an empty header map.
        HttpPost httpPost = new HttpPost(toFullForm(url));
        if (bearerAccessToken != null) {
            httpPost.addHeader("Authorization", "Bearer " + bearerAccessToken);
        }

        // ContentType.parse also reads parameters in the string, such as a charset; null or empty
        // falls back to octet-stream.
        org.apache.hc.core5.http.ContentType ct = (contentType != null && !contentType.isEmpty())
                ? org.apache.hc.core5.http.ContentType.parse(contentType)
                : org.apache.hc.core5.http.ContentType.APPLICATION_OCTET_STREAM;

        org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder builder =
                org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder.create()
                        .addBinaryBody("file", fileBytes, ct, fileName);
        // Entries whose key or value is null are skipped rather than sent as empty fields.
        if (extraFields != null) {
            for (Map.Entry<String, String> e : extraFields.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    builder.addTextBody(e.getKey(), e.getValue());
                }
            }
        }
        httpPost.setEntity(builder.build());

        // Null fileBytes are logged as size 0.
        if (debugMode && logger != null) {
            logger.info(this.httpClient.hashCode() + "_VME-AI SENDING (multipart): POST " + toFullForm(url) +
                    " file=" + fileName + " size=" + (fileBytes == null ? 0 : fileBytes.length));
        }

        CloseableHttpResponse httpResponse = null;
        HttpEntity responseEntity = null;
        try {
            httpResponse = httpClient.execute(httpPost);
            responseEntity = httpResponse.getEntity();
            String responseContent = EntityUtils.toString(responseEntity, StandardCharsets.UTF_8);
            int statusCode = httpResponse.getCode();
            String reasonPhrase = httpResponse.getReasonPhrase();
            if (debugMode && logger != null) {
                logger.info(this.httpClient.hashCode() + "_VME-AI RECEIVED: HTTP " + statusCode + "\r\n" +
                        responseContent + "\r\n" + reasonPhrase);
            }
            return new VmeHttpResponse(statusCode, responseContent, Collections.emptyMap(), reasonPhrase);
        } finally {
            // Consuming the entity in finally releases the connection even when reading the
            // response or logging throws.
            EntityUtils.consume(responseEntity);
        }
    }

    /**
     * Builds the request, then loops until it gets a result that needs no retry or hits the retry
     * limit. Example with a retryable status every time: attempt 1 sets retryCount to 1 and sleeps
     * 10 s, and so on, until attempt 7 sees retryCount 6 and stops. That last response is returned
     * after 60 s of waiting.
     */
    private VmeHttpResponse sendRequestGetResponse(VmeHttpRequest request, boolean useBearer) throws Exception {
        HttpUriRequestBase httpRequest = null;
        CloseableHttpResponse httpResponse = null;
        HttpEntity responseEntity = null;
        // The client's hash code tags every log line of this call and matches the httpClient value
        // printed when the client was created.
        String logPrefix = this.httpClient.hashCode() + "_";
        try  {
            String uri = toFullForm(request.getUrl());
            httpRequest = createHttpRequest(request.getMethod(), uri);

            // Content-Type comes only from the request, and an empty string is treated like null.
            if (request.getContentType() != null && !request.getContentType().isEmpty()) {
                httpRequest.addHeader("Content-Type", request.getContentType());
            }

            if (useBearer && bearerAccessToken != null) {
                httpRequest.addHeader("Authorization", "Bearer " + bearerAccessToken);
            }

            String body = null;
            // Null content sends no body; non-null content is encoded as UTF-8.
            if (request.getContent() != null) {
                body = request.getContent();
                httpRequest.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
            }

            if (debugMode && logger != null) {
                logOutgoingMessage(logger, logPrefix + "VME-AI SENDING: ", request.getMethod().name(), uri, body);
            }

            // These starting values are always overwritten before the loop exits normally, since
            // each pass either reads a response or throws.
            int retryCount = 0;
            String responseContent = "";
            int statusCode = 204;
            String reasonPhrase = "";

            do {
                try {
                    httpResponse = this.httpClient.execute(httpRequest);
                } catch (Throwable t) {
                    // Only a NoHttpResponseException is retried, and only when a proxy transporter
                    // is configured. It retries at once through continue, which re-enters via the
                    // while(true) check. Any other failure, or a no-response once the shared
                    // counter has reached RETRY_COUNT, propagates.
                    if (t instanceof NoHttpResponseException && this.proxyTransporterInfo != null) {
                        if (retryCount < RETRY_COUNT) {
                            retryCount++;
                            continue;
                        } else {
                            throw t;
                        }
                    } else {
                        throw t;
                    }
                }

                responseEntity = httpResponse.getEntity();
                // The body is read fully before the retry decision so it can be logged and
                // returned.
                responseContent = EntityUtils.toString(responseEntity, StandardCharsets.UTF_8);
                statusCode = httpResponse.getCode();
                reasonPhrase = httpResponse.getReasonPhrase();

                if (debugMode && logger != null) {
                    logger.info(logPrefix + "VME-AI RECEIVED: HTTP " + statusCode + "\r\n" + responseContent + "\r\n" + reasonPhrase);
                }

                // Breaks when shouldRetry says no or when the shared counter has reached
                // RETRY_COUNT. The last response read is the one returned.
                if (!shouldRetry(statusCode, reasonPhrase) || retryCount >= RETRY_COUNT) {
                    break;
                }

                retryCount++;
                if (debugMode && logger != null) {
                    logger.info(logPrefix + "VME-AI RETRY AFTER 10s, count=" + retryCount);
                }
                // A blocking sleep; an interrupt here throws InterruptedException out through the
                // catch below.
                Thread.sleep(TimeUnit.SECONDS.toMillis(DEFAULT_RETRY_AFTER));
            } while (true);

            // Headers are read from the final response only.
            Map<String, List<String>> headers = extractResponseHeaders(request.getReturnHeaders(), httpResponse);
            return new VmeHttpResponse(statusCode, responseContent, headers, reasonPhrase);
        } catch (Throwable t) {
            // Any failure raised while the thread's interrupt flag is set is replaced by a new
            // InterruptedException that does not carry the original as its cause. Otherwise the
            // original is rethrown.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            } else {
                throw t;
            }
        } finally {
            EntityUtils.consume(responseEntity);
        }
    }

    /**
     * Returns only the named headers, each as a one-element list holding the last value of that
     * name, and leaves out names absent from the response. With no names requested the result is
     * an immutable empty map.
     */
    private Map<String, List<String>> extractResponseHeaders(String[] returnHeaders, CloseableHttpResponse response) {
        Map<String, List<String>> headers;
        if (returnHeaders != null && returnHeaders.length > 0) {
            headers = new HashMap<>();
            for (String headerName : returnHeaders) {
                Header header = response.getLastHeader(headerName);
                if (header != null) {
                    List<String> values = new ArrayList<>();
                    values.add(header.getValue());
                    headers.put(headerName, values);
                }
            }
        } else {
            headers = Collections.emptyMap();
        }
        return headers;
    }

    /**
     * Maps the four enum constants to Apache request types; a null method fails in the switch with
     * NullPointerException.
     */
    private HttpUriRequestBase createHttpRequest(VmeHttpRequest.REQUEST_METHOD method, String uri) throws Exception {
        switch (method) {
            case GET: return new HttpGet(uri);
            case POST: return new HttpPost(uri);
            case PUT: return new HttpPut(uri);
            case DELETE: return new HttpDelete(uri);
            default: throw new Exception("Unsupported method: " + method);
        }
    }

    /**
     * Package-private and static, so it depends only on its arguments. The first two codes always
     * retry. The last two retry only when the reason phrase contains the constant's key, so for
     * them a null reason never retries. Every other status returns false.
     */
    static boolean shouldRetry(int statusCode, String reason) {
        if (statusCode == VmeConstants.API_RESPONSE_CODE.TOO_MANY_REDIRECTIONS.getValue()) return true;
        if (statusCode == VmeConstants.API_RESPONSE_CODE.SERVER_OVERLOAD.getValue()) return true;
        if (statusCode == VmeConstants.API_RESPONSE_CODE.BROKEN_PIPE.getValue() &&
                reason != null && reason.contains(VmeConstants.API_RESPONSE_CODE.BROKEN_PIPE.getKey())) return true;
        if (statusCode == VmeConstants.API_RESPONSE_CODE.CONNECTION_TIME_OUT.getValue() &&
                reason != null && reason.contains(VmeConstants.API_RESPONSE_CODE.CONNECTION_TIME_OUT.getKey())) return true;
        return false;
    }

    private HttpClientContext createHttpClient() throws IOException {
        URI uri = URI.create(serverUrl);

        HttpClientConfig httpClientConfig = new HttpClientConfig()
                .setHttps(true)
                .setProxyTransporter(toProxyEndpointInfo(this.proxyTransporterInfo))
                .setConnectTimeout(VmeConstants.CONNECTION_CONNECT_TIMEOUT)
                .setReadTimeout(VmeConstants.CONNECTION_READ_TIMEOUT)
                .setServerIP(uri.getHost())
                .setServerPort(uri.getPort());

        HttpClientContext client = new HttpClientContext(httpClientConfig);
        client.setPerRequestContext(true);

        if (debugMode && logger != null) {
            logger.info("VME-AI HTTPCLIENT: " + constructHttpClientDebugInfo(client));
        }

        return client;
    }

    /**
     * Copies the proxy fields into the client library's endpoint type. With no proxy configured it
     * returns null, which goes straight to setProxyTransporter.
     */
    private ProxyEndpointInfo toProxyEndpointInfo(ProxyTransporterHostInfo proxyTransporterInfo) {
        if (proxyTransporterInfo != null) {
            return new ProxyEndpointInfo(
                    proxyTransporterInfo.getHost(),
                    proxyTransporterInfo.getPort(),
                    proxyTransporterInfo.getKey(),
                    proxyTransporterInfo.getFingerprint(),
                    proxyTransporterInfo.getUuid(),
                    proxyTransporterInfo.isActiveDirectConnect());
        } else {
            return null;
        }
    }

    private String constructHttpClientDebugInfo(HttpClientContext client) {
        Thread thread = Thread.currentThread();
        // The proxy host is included only when a proxy is configured. The thread id and name show
        // which thread built the client.
        return (this.proxyTransporterInfo == null ? "" : "proxy=" + this.proxyTransporterInfo.getHost() + ", ")
                + "httpClient=" + (client == null ? null : client.hashCode()) + ", "
                + "thread=" + thread.getId() + "/" + thread.getName();
    }

    /**
     * Masking is all-or-nothing: with password logging off, any body containing password= is
     * replaced whole, so user=a&password=b logs as [*********] (form body). A null body logs only
     * the method and URL.
     */
    private void logOutgoingMessage(Logger logger, String logPrefix, String method, String url, String body) {
        String sanitizedMessage = body == null ? "" : body;
        if (!logPasswordsInDebugMode && sanitizedMessage.contains("password=")) {
            sanitizedMessage = SENSITIVE_STRING + " (form body)";
        }
        logger.info(logPrefix + method + " " + url + (body == null ? "" : "\r\n" + sanitizedMessage));
    }
}
