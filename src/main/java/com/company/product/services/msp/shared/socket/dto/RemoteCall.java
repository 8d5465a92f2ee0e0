/*
 * Serializable message describing one remote invocation: an action name, a method name, an untyped
 * parameters object, the tenant UUID it targets, and socket metadata carrying file maps and upload
 * streams. Every setter returns the same instance, so a call can be assembled in one chained
 * expression and then read back through the getters.
 */
package com.company.product.services.msp.shared.socket.dto;

import java.io.Serializable;

public class RemoteCall implements Serializable {
    /**
     * Fixed serialization id; changing it makes previously serialized instances unreadable by this
     * class.
     */
    private static final long serialVersionUID = 268153920056397705L;
    private String action;
    private String method;
    private Object parameters;
    private String tenantUuid;
    private SocketCallMetadata socketCallMetadata;

    public String getAction() {
        return this.action;
    }

    public String getMethod() {
        return this.method;
    }

    public Object getParameters() {
        return this.parameters;
    }

    public String getTenantUuid() {
        return this.tenantUuid;
    }

    public SocketCallMetadata getSocketCallMetadata() {
        return this.socketCallMetadata;
    }

    public RemoteCall setAction(String action) {
        this.action = action;
        return this;
    }

    public RemoteCall setMethod(String method) {
        this.method = method;
        return this;
    }

    public RemoteCall setParameters(Object parameters) {
        this.parameters = parameters;
        return this;
    }

    public RemoteCall setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
        return this;
    }

    public RemoteCall setSocketCallMetadata(SocketCallMetadata socketCallMetadata) {
        this.socketCallMetadata = socketCallMetadata;
        return this;
    }

}
