/*
 * Describes how to reach one transporter and, through the setters, how to log on to its host.
 * There is no no-argument constructor. The shortest constructor sets the address, ports, load
 * factor, logging level, key, fingerprint and proxy flag. The two longer ones call it first and
 * then add either a password or a private key, together with the optional proxy. Secrets and key
 * material are left out of toString.
 */
package com.company.product.api.plugin.features.transporter.model;

import com.company.product.api.plugin.features.transporter.TransporterConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * How to reach a transporter: its address and ports, the pre-shared key and certificate
 * fingerprint, and, for commands run on its host, the host credentials.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class TransporterHostInfo {
    private String name;
    private String host;
    /**
     * port is the main port; the data port range start and end bound a further range of ports and
     * are stored as given, with no check that start is at most end.
     */
    private Integer port;
    private Integer dataPortRangeStart;
    private Integer dataPortRangeEnd;
    private Integer loadFactor;
    private String username;
    @ToString.Exclude
    private String password;
    /**
     * Kept as a char array, like the private key in Credential.
     */
    @ToString.Exclude
    private char[] privateKey;
    @ToString.Exclude
    private String keyPassword;
    private TransporterConstants.LOGGING_LEVEL loggingLevel;
    /**
     * Both arrays are stored as passed in, without copying, so later changes by the caller show
     * here.
     */
    @ToString.Exclude
    private byte[] key;
    @ToString.Exclude
    private byte[] fingerprint;
    private TransporterHostProxyInfo transporterHostProxyInfo;
    /**
     * Boxed and set by every constructor, so it can be null, while supportJavaTransporter is a
     * primitive that no constructor sets and so stays false until its setter is called.
     */
    private Boolean proxyTransporter;
    private boolean supportJavaTransporter;

    /**
     * Leaves username, password, private key, key password and proxy null.
     */
    public TransporterHostInfo(String name, String host, Integer port, Integer dataPortRangeStart, Integer dataPortRangeEnd, Integer loadFactor,
                               TransporterConstants.LOGGING_LEVEL loggingLevel, byte[] key, byte[] fingerprint, Boolean proxyTransporter) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.dataPortRangeStart = dataPortRangeStart;
        this.dataPortRangeEnd = dataPortRangeEnd;
        this.loadFactor = loadFactor;
        this.loggingLevel = loggingLevel;
        this.key = key;
        this.fingerprint = fingerprint;
        this.proxyTransporter = proxyTransporter;
    }

    /**
     * Password form: the private key and key password stay null.
     */
    public TransporterHostInfo(String name, String host, Integer port, Integer dataPortRangeStart, Integer dataPortRangeEnd, Integer loadFactor,
                               String username, String password, TransporterConstants.LOGGING_LEVEL loggingLevel, byte[] key, byte[] fingerprint,
                               TransporterHostProxyInfo transporterHostProxyInfo, Boolean proxyTransporter) {
        this(name, host, port, dataPortRangeStart, dataPortRangeEnd, loadFactor, loggingLevel, key, fingerprint, proxyTransporter);
        this.username = username;
        this.password = password;
        this.transporterHostProxyInfo = transporterHostProxyInfo;
    }

    /**
     * Private key form: the password stays null, so a host object never gets both a password and a
     * key from its constructors.
     */
    public TransporterHostInfo(String name, String host, Integer port, Integer dataPortRangeStart, Integer dataPortRangeEnd, Integer loadFactor,
                               String username, char[] privateKey, String keyPassword, TransporterConstants.LOGGING_LEVEL loggingLevel, byte[] key,
                               byte[] fingerprint, TransporterHostProxyInfo transporterHostProxyInfo, Boolean proxyTransporter) {
        this(name, host, port, dataPortRangeStart, dataPortRangeEnd, loadFactor, loggingLevel, key, fingerprint, proxyTransporter);
        this.username = username;
        this.privateKey = privateKey;
        this.keyPassword = keyPassword;
        this.transporterHostProxyInfo = transporterHostProxyInfo;
    }
}
