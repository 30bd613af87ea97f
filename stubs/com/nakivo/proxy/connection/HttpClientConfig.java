/*
 * Replacement for HttpClientConfig of the proxy-connection library that VmeConnection imports,
 * which no package registry serves. Only the members the project calls are here.
 */
package com.nakivo.proxy.connection;

/**
 * Settings of one HTTP client: the target server, the timeouts in milliseconds and the optional
 * proxy transporter that every request goes through.
 */
public class HttpClientConfig {

    private boolean https;
    private ProxyEndpointInfo proxyTransporter;
    private int connectTimeout;
    private int readTimeout;

    public HttpClientConfig setHttps(boolean https) {
        this.https = https;
        return this;
    }

    public HttpClientConfig setProxyTransporter(ProxyEndpointInfo proxyTransporter) {
        this.proxyTransporter = proxyTransporter;
        return this;
    }

    public HttpClientConfig setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public HttpClientConfig setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    /**
     * Each request carries its full URI, so the server address is not needed here.
     */
    public HttpClientConfig setServerIP(String serverIP) {
        return this;
    }

    public HttpClientConfig setServerPort(int serverPort) {
        return this;
    }

    boolean isHttps() {
        return https;
    }

    ProxyEndpointInfo getProxyTransporter() {
        return proxyTransporter;
    }

    int getConnectTimeout() {
        return connectTimeout;
    }

    int getReadTimeout() {
        return readTimeout;
    }
}
