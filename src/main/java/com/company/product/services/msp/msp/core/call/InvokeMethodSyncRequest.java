/*
 * Chained-setter holder for a synchronous remote method call, like the async request but also
 * carrying a converter from the raw result type R to the caller's type T. Every setter returns the
 * same instance, so a request can be built in one expression.
 */
package com.company.product.services.msp.msp.core.call;

import java.util.function.Function;

public class InvokeMethodSyncRequest<R, T> {
    private String action;
    private String methodName;
    private String tenantUuid;
    /**
     * Stays null unless setConverter is called; nothing in this class applies it.
     */
    private Function<R, T> converter;

    private Object[] parameters;

    /**
     * The array is stored as given, so later changes the caller makes to it show through
     * getParameters.
     */
    public InvokeMethodSyncRequest<R, T> setParameters(Object... parameters) {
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

    public Function<R, T> getConverter() {
        return converter;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public InvokeMethodSyncRequest<R, T> setAction(String action) {
        this.action = action;
        return this;
    }

    public InvokeMethodSyncRequest<R, T> setMethodName(String methodName) {
        this.methodName = methodName;
        return this;
    }

    public InvokeMethodSyncRequest<R, T> setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
        return this;
    }

    public InvokeMethodSyncRequest<R, T> setConverter(Function<R, T> converter) {
        this.converter = converter;
        return this;
    }
}
