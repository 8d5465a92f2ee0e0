/*
 * Declares no members; it only ties a session context type to its session type.
 */
package com.company.product.services.core.session;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.services.flr.core.model.AbstractSessionContext;

public interface SessionService<T extends AbstractSessionContext<T, S>, S extends Session> {

}
