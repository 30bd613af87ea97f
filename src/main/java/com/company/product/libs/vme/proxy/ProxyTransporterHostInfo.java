/*
 * Immutable set of connection details for a proxy transporter host, filled once by the constructor
 * and read through getters. VmeConnection turns it into the HTTP client's proxy endpoint, and its
 * presence alone lets requests retry after a NoHttpResponseException.
 */
package com.company.product.libs.vme.proxy;

public class ProxyTransporterHostInfo {
    private final String host;
    private final Integer port;
    /**
     * The key and fingerprint arrays are stored as passed and returned as the same arrays, so
     * later changes made by the caller show through.
     */
    private final byte[] key;
    private final byte[] fingerprint;
    private final String uuid;
    private final boolean activeDirectConnect;
    private final Integer internalPort;

    public ProxyTransporterHostInfo(String host, Integer port, byte[] key, byte[] fingerprint, String uuid, boolean activeDirectConnect, Integer internalPort) {
        this.host = host;
        this.port = port;
        this.key = key;
        this.fingerprint = fingerprint;
        this.uuid = uuid;
        this.activeDirectConnect = activeDirectConnect;
        this.internalPort = internalPort;
    }

    public String getHost() { return host; }
    public Integer getPort() { return port; }
    public byte[] getKey() { return key; }
    public byte[] getFingerprint() { return fingerprint; }
    public String getUuid() { return uuid; }
    public boolean isActiveDirectConnect() { return activeDirectConnect; }
    public Integer getInternalPort() { return internalPort; } }
