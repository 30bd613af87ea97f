/*
 * Replacement for ProxyEndpointInfo of the proxy-connection library that VmeConnection imports,
 * which no package registry serves. Only the members the project calls are here.
 */
package com.nakivo.proxy.connection;

/**
 * Where the proxy transporter listens. This replacement routes through its host and port only;
 * the key, fingerprint, uuid and direct-connect flag are not used.
 */
public class ProxyEndpointInfo {

    private final String host;
    private final Integer port;

    public ProxyEndpointInfo(String host, Integer port, byte[] key, byte[] fingerprint, String uuid, boolean activeDirectConnect) {
        this.host = host;
        this.port = port;
    }

    String getHost() {
        return host;
    }

    Integer getPort() {
        return port;
    }
}
