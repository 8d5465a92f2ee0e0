/*
 * A password login: the user name held by the base class plus a password, both fixed at
 * construction. toString prints the user name only.
 */
package com.company.product.services.deploy.core.dto;

public class UsernamePasswordCredentials extends EntranceCredentials {

    private final String password;

    public UsernamePasswordCredentials(String username, String password) {
        super(username);
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return "UsernamePasswordCredentials{username=" + getUsername() + '}';
    }
}
