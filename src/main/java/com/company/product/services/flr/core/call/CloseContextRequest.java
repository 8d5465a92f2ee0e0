/*
 * Close request addressed by context object rather than by id; the type parameter lets callers
 * read back the exact context subtype from getExplicitContext without a cast.
 */
package com.company.product.services.flr.core.call;

import com.company.product.services.flr.core.model.AbstractSessionContext;

/**
 * Carries the context object itself, of any session context type.
 */
public class CloseContextRequest<T extends AbstractSessionContext<?, ?>> extends AbstractCloseRequest {

    private T explicitContext;

    public T getExplicitContext() {
        return explicitContext;
    }

    public CloseContextRequest<T> setExplicitContext(T explicitContext) {
        this.explicitContext = explicitContext;
        return this;
    }
}
