/*
 * Carries a name and an endpoint as a mutable request object whose setters return the same
 * instance, so both fields can be filled in one chained expression.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.call;

public class ConnectRequest {

    private String name;
    private String endpoint;

    public String getName() {
        return name;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public ConnectRequest setName(String name) {
        this.name = name;
        return this;
    }

    public ConnectRequest setEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

}
