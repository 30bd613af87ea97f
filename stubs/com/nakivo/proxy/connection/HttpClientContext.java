/*
 * Replacement for HttpClientContext of the proxy-connection library that VmeConnection imports,
 * which no package registry serves. It builds a real Apache HttpClient 5 client; only the members
 * the project calls are here.
 */
package com.nakivo.proxy.connection;

import java.io.Closeable;
import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.HostnameVerificationPolicy;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.util.Timeout;

/**
 * HTTP client of one connection. Over HTTPS it accepts the manager's self-signed certificate;
 * with a proxy transporter set, every request goes through its host and port as an HTTP proxy.
 */
public class HttpClientContext implements Closeable {

    private final CloseableHttpClient client;
    private final org.apache.hc.client5.http.protocol.HttpClientContext sharedContext =
            org.apache.hc.client5.http.protocol.HttpClientContext.create();
    private boolean perRequestContext;

    public HttpClientContext(HttpClientConfig config) throws IOException {
        PoolingHttpClientConnectionManagerBuilder connections = PoolingHttpClientConnectionManagerBuilder.create()
                .setDefaultConnectionConfig(ConnectionConfig.custom()
                        .setConnectTimeout(Timeout.ofMilliseconds(config.getConnectTimeout()))
                        .setSocketTimeout(Timeout.ofMilliseconds(config.getReadTimeout()))
                        .build());
        if (config.isHttps()) {
            try {
                connections.setTlsSocketStrategy(new DefaultClientTlsStrategy(
                        SSLContextBuilder.create().loadTrustMaterial(TrustAllStrategy.INSTANCE).build(),
                        HostnameVerificationPolicy.CLIENT, NoopHostnameVerifier.INSTANCE));
            } catch (GeneralSecurityException e) {
                throw new IOException("Cannot set up TLS", e);
            }
        }
        HttpClientBuilder builder = HttpClients.custom()
                .setConnectionManager(connections.build())
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setResponseTimeout(Timeout.ofMilliseconds(config.getReadTimeout()))
                        .build());
        ProxyEndpointInfo proxy = config.getProxyTransporter();
        if (proxy != null) {
            builder.setProxy(new HttpHost(proxy.getHost(), proxy.getPort()));
        }
        this.client = builder.build();
    }

    /**
     * With true, each request runs in a fresh context, so no state such as a cookie or an
     * authentication cache carries over from one request to the next.
     */
    public void setPerRequestContext(boolean perRequestContext) {
        this.perRequestContext = perRequestContext;
    }

    @SuppressWarnings("deprecation")
    public CloseableHttpResponse execute(ClassicHttpRequest request) throws IOException {
        return client.execute(request, perRequestContext
                ? org.apache.hc.client5.http.protocol.HttpClientContext.create() : sharedContext);
    }

    @Override
    public void close() throws IOException {
        client.close();
    }
}
