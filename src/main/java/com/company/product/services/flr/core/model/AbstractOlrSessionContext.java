/*
 * Fixes the shared session context's session type to OlrSession, keeping the self type open.
 */
package com.company.product.services.flr.core.model;

import com.company.product.api.plugin.features.olr.OlrSession;

public abstract class AbstractOlrSessionContext<T extends AbstractOlrSessionContext<T>> extends AbstractSessionContext<T, OlrSession> {

}
