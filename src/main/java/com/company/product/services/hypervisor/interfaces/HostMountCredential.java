/*
 * Fluent username and password holder for mounting a host.
 */
package com.company.product.services.hypervisor.interfaces;

public class HostMountCredential {
    /**
     * PASSWORD is the only credential type, and the type field starts with it.
     */
    public enum CREDENTIAL_TYPE {PASSWORD}

    private CREDENTIAL_TYPE type = CREDENTIAL_TYPE.PASSWORD;
    private String username;
    private String password;

    public CREDENTIAL_TYPE getType() {
        return type;
    }

    /**
     * Every setter returns this, so one expression can chain several setters.
     */
    public HostMountCredential setType(CREDENTIAL_TYPE type) {
        this.type = type;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public HostMountCredential setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public HostMountCredential setPassword(String password) {
        this.password = password;
        return this;
    }
}
