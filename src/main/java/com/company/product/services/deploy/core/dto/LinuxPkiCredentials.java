/*
 * Credentials that log in with a PEM private key instead of a password; the fields are final and
 * set once by a constructor.
 */
package com.company.product.services.deploy.core.dto;

import com.company.product.services.core.annotations.N;

/**
 * Key authentication: the private key in PEM form, and the password that protects it, if any.
 */
public class LinuxPkiCredentials extends EntranceCredentials {

    private final String privateKey;
    private final String keyPassword;

    /**
     * The key comes before the user name in both constructors. This form stores a null key
     * password, for a key that is not protected.
     */
    public LinuxPkiCredentials(String privateKey, String username) {
        this(privateKey, username, null);
    }

    public LinuxPkiCredentials(String privateKey, String username, @N String keyPassword) {
        super(username);
        this.privateKey = privateKey;
        this.keyPassword = keyPassword;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    /**
     * Prints the user name only, keeping the key and its password out of logs.
     */
    @Override
    public String toString() {
        return "LinuxPkiCredentials{username=" + getUsername() + '}';
    }
}
