/*
 * Declares the single operation that ends a session held in a typed session context.
 */
package com.company.product.services.core.session;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.services.flr.core.model.AbstractSessionContext;

public interface SessionCloseService<T extends AbstractSessionContext<T, S>, S extends Session> {

    void closeSession(T context);
}
