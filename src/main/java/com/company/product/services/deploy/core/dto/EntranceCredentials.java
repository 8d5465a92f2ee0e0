/*
 * The abstract base of the login kinds: it keeps the user name, and each subclass adds its own
 * secret and its own toString.
 */
package com.company.product.services.deploy.core.dto;

/**
 * How to log in on a remote host: a user name with either a password or a private key.
 */
public abstract class EntranceCredentials {

    private final String username;

    protected EntranceCredentials(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
