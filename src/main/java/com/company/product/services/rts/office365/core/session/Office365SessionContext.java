/*
 * Session context for Microsoft 365 item recovery that adds no state of its own; me() returns this
 * same instance, typed as the subclass that the generic base is given.
 */
package com.company.product.services.rts.office365.core.session;

import com.company.product.services.flr.core.model.AbstractOlrSessionContext;

/**
 * Context of a Microsoft 365 recovery session, whose session is an application item session on the
 * backup itself.
 */
public class Office365SessionContext extends AbstractOlrSessionContext<Office365SessionContext> {

    @Override
    protected Office365SessionContext me() {
        return this;
    }
}
