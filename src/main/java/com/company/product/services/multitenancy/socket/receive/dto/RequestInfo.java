/*
 * Bundles the caller's tenant UUID, source host and connection identifier, which handlers receive
 * alongside the request parameter. LoginHandler uses the host for logging and address updates, and
 * uses the identifier to allow or terminate the connection.
 */
package com.company.product.services.multitenancy.socket.receive.dto;

/**
 * Groups further info about a request from the caller.
 **/
public class RequestInfo {
    private String tenantUuid;
    private String sourceHost;
    private String connectionIdentifier;

    public String getTenantUuid() {
        return tenantUuid;
    }

    public String getSourceHost() {
        return sourceHost;
    }

    public String getConnectionIdentifier() {
        return connectionIdentifier;
    }


    public RequestInfo(String tenantUuid, String sourceHost, String connectionIdentifier) {
        this.tenantUuid = tenantUuid;
        this.sourceHost = sourceHost;
        this.connectionIdentifier = connectionIdentifier;
    }

}
