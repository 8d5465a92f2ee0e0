/*
 * Chained-setter holder for an asynchronous remote method call: the action, method name, tenant
 * identifier and arguments. Each setter returns the same instance. R appears only in those return
 * types.
 */
package com.company.product.services.msp.msp.core.call;

public class InvokeMethodAsyncRequest<R> {
    private String action;
    private String methodName;
    private String tenantUuid;

    private Object[] parameters;

    /**
     * Keeps the varargs array itself, and getParameters returns that same array; calling with no
     * arguments stores an empty array.
     */
    public InvokeMethodAsyncRequest<R> setParameters(Object... parameters) {
        this.parameters = parameters;
        return this;
    }

    public String getAction() {
        return action;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getTenantUuid() {
        return tenantUuid;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public InvokeMethodAsyncRequest<R> setAction(String action) {
        this.action = action;
        return this;
    }

    public InvokeMethodAsyncRequest<R> setMethodName(String methodName) {
        this.methodName = methodName;
        return this;
    }

    public InvokeMethodAsyncRequest<R> setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
        return this;
    }
}
