/*
 * Request envelope naming a request type, an untyped parameter and a tenant UUID. Each setter
 * returns this, so an instance can be built in one chained expression. The parameter stays an
 * Object, so receivers must convert it to a concrete type themselves.
 */
package com.company.product.services.multitenancy.socket.receive.dto;

/**
 * Request object that can be sent from any single tenant director.
 **/
public class STRequestSending {

    private String type;
    private Object parameter;
    private String tenantUuid;

    public String getType() {
        return type;
    }

    public Object getParameter() {
        return parameter;
    }

    public String getTenantUuid() {
        return tenantUuid;
    }


    public STRequestSending setType(String type) {
        this.type = type;
        return this;
    }

    public STRequestSending setParameter(Object parameter) {
        this.parameter = parameter;
        return this;
    }

    public STRequestSending setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
        return this;
    }

}
