/*
 * Credentials tied to a list of addresses. Each public constructor sets either a password or a
 * private key, never both, and the last two add a client certificate. All four funnel into one
 * private constructor, which stores the values as given.
 */
package com.company.product.api.plugin.misc;

import java.util.List;

import lombok.Getter;

/**
 * Credentials with the addresses they apply to: a password, or a private key with its passphrase,
 * and optionally a client certificate with its password.
 */
@Getter
public class Credential {

    /**
     * Every field is final and set once by the private constructor, and each getter returns the
     * stored reference itself.
     */
    private final List<String> ipAddresses;
    private final String username;
    private final String password;
    private final char[] privateKey;
    private final String keyPassword;
    private final byte[] certificate;
    private final String certificatePassword;

    public Credential(List<String> ipAddresses, String username, String password) {
        this(ipAddresses, username, password, null, null, null, null);
    }

    public Credential(List<String> ipAddresses, String username, String privateKey, String keyPassword) {
        // The key string becomes a char array; a null key stays null rather than throwing.
        this(ipAddresses, username, null, privateKey == null ? null : privateKey.toCharArray(), keyPassword, null, null);
    }

    public Credential(List<String> ipAddresses, String username, String password, byte[] certificate, String certificatePassword) {
        this(ipAddresses, username, password, null, null, certificate, certificatePassword);
    }

    public Credential(List<String> ipAddresses, String username, char[] privateKey, String keyPassword, byte[] certificate,
                      String certificatePassword) {
        this(ipAddresses, username, null, privateKey, keyPassword, certificate, certificatePassword);
    }

    /**
     * The only place the fields are assigned; the list and arrays are kept by reference, not
     * copied.
     */
    private Credential(List<String> ipAddresses, String username, String password, char[] privateKey, String keyPassword,
                       byte[] certificate, String certificatePassword) {
        this.ipAddresses = ipAddresses;
        this.username = username;
        this.password = password;
        this.privateKey = privateKey;
        this.keyPassword = keyPassword;
        this.certificate = certificate;
        this.certificatePassword = certificatePassword;
    }
}
