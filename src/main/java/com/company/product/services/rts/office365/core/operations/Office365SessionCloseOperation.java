/*
 * Closes Office 365 restore sessions with the generic close logic. The only addition is the Spring
 * injection of the matching SessionCloseService, which is handed to the parent's setter.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.services.core.session.SessionCloseService;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Office365SessionCloseOperation
        extends
            AbstractSessionCloseOperation<Office365SessionContext, OlrSession> {

    /**
     * Annotating this override makes Spring call the inherited setter. Spring picks the
     * SessionCloseService bean whose generic types match Office 365 contexts and OLR sessions.
     */
    @Autowired
    @Override
    protected void setSessionCloseService(
            final SessionCloseService<Office365SessionContext, OlrSession> sessionCloseService) {
        super.setSessionCloseService(sessionCloseService);
    }

}
