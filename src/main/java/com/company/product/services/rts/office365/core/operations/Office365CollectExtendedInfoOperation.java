/*
 * Binds the shared extended-info collection operation to Office 365 session contexts and OLR
 * sessions, taking its OLR session info from the default method of Office365OlrSessionInfoHolder.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.services.flr.core.operations.AbstractCollectExtendedInfoOperation;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;

import org.springframework.stereotype.Component;

@Component
public class Office365CollectExtendedInfoOperation extends
        AbstractCollectExtendedInfoOperation<Office365SessionContext, OlrSession> implements Office365OlrSessionInfoHolder {
}
