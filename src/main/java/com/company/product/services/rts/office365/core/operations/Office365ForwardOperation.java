/*
 * Specializes the shared forward operation for Office 365 sessions. Its only override supplies the
 * session close operation that the inherited flow asks for; all request handling is inherited from
 * AbstractForwardOperation.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.services.flr.core.operations.AbstractForwardOperation;
import com.company.product.services.flr.core.operations.DownloadableOlrOperation;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Office365ForwardOperation
        extends
            AbstractForwardOperation<Office365SessionContext, OlrSession, OlrDownloadRequest>
        implements
            DownloadableOlrOperation<Office365SessionContext> {

    private Office365SessionCloseOperation office365SessionCloseOperation;

    /**
     * Spring calls this setter with the Office365SessionCloseOperation bean. Under the default
     * singleton scope, that is the same instance the download, recovery and open operations
     * return.
     */
    @Autowired
    public void setOffice365SessionCloseOperation(
            Office365SessionCloseOperation office365SessionCloseOperation) {
        this.office365SessionCloseOperation = office365SessionCloseOperation;
    }

    @Override
    public AbstractSessionCloseOperation<Office365SessionContext, OlrSession> getSessionCloseOperation() {
        return office365SessionCloseOperation;
    }
}
