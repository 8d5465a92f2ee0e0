/*
 * Holds the fields of a login call from a remote tenant. LoginHandler gets it by turning the raw
 * request parameter into JSON and parsing that back into this class with Gson, so the field names
 * must match the incoming JSON keys.
 */
package com.company.product.services.multitenancy.socket.receive.dto;

public class LoginRequest {
    private String stUuid;
    private CLIENT_TYPE clientType;
    private String username;
    private String password;
    private String productVersion;

    public String getStUuid() {return stUuid;}

    public CLIENT_TYPE getClientType() {
        return clientType;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public LoginRequest(String stUuid, CLIENT_TYPE clientType, String username, String password,
            String productVersion) {
        this.stUuid = stUuid;
        this.clientType = clientType;
        this.username = username;
        this.password = password;
        this.productVersion = productVersion;
    }

    /**
     * Kind of client that opened the connection; LoginHandler only logs it and does not use it to
     * decide the outcome.
     */
    public static enum CLIENT_TYPE {
        SINGLE_TENANT_DIRECTOR,
        PROXY
    }
}
