/*
 * Declares the lookup from a path inside a recovery session context to the information on the
 * application item session serving that path, typed by context and session.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.OlrSessionInfo;

/**
 * Finds the application item session that serves a path of a recovery session; null when the path
 * belongs to no such session.
 */
public interface OlrSessionInfoHolder<T extends AbstractSessionContext<T, S>, S extends Session> {

    OlrSessionInfo getOlrSessionInfo(T sessionContext, String path);
}
