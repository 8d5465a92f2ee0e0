/*
 * Specializes the shared download operation for Office 365 sessions. The inherited flow calls
 * getDownloadPaths to turn the requested item paths into an array. It calls
 * getSessionCloseOperation to reach the close operation that Spring injects through the setter.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.flr.core.operations.AbstractDownloadOperation;
import com.company.product.services.flr.core.operations.DownloadableOlrOperation;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Office365DownloadOperation extends
        AbstractDownloadOperation<Office365SessionContext, OlrSession, OlrDownloadRequest>
        implements DownloadableOlrOperation<Office365SessionContext> {

    private Office365SessionCloseOperation office365SessionCloseOperation;

    /**
     * Setter injection fills the field only after construction, so getSessionCloseOperation
     * returns null until Spring has wired this bean.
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

    @Override
    protected String[] getDownloadPaths(final Office365SessionContext sessionContext,
            final OlrSessionInfo olrSessionInfo,
            final List<String> paths) {
        // Paths pass through unchanged and in the same order, and the session context and session
        // info are ignored. For example, a list of two paths yields a two-element array, and an
        // empty list yields an empty array.
        return paths.toArray(new String[0]);
    }
}
