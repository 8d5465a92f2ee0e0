package com.company.product.services.flr.core.call;

import com.company.product.services.flr.core.model.AbstractSessionContext;

/**
 * Carries the context object itself, bound to a self-typed AbstractSessionContext.
 */
public class CloseContextRequest<T extends AbstractSessionContext<T, ?>> extends AbstractCloseRequest {

    private T explicitContext;

    public T getExplicitContext() {
        return explicitContext;
    }

    public CloseContextRequest<T> setExplicitContext(T explicitContext) {
        this.explicitContext = explicitContext;
        return this;
    }
}
