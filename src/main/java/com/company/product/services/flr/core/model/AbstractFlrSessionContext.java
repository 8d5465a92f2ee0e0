/*
 * Fixes the shared session context's session type to FlrSession, keeping the self type open.
 */
package com.company.product.services.flr.core.model;

import com.company.product.api.plugin.features.flr.FlrSession;

public abstract class AbstractFlrSessionContext<T extends AbstractFlrSessionContext<T>> extends AbstractSessionContext<T, FlrSession> {

}
