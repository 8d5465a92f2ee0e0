/*
 * Concrete session context over FlrSession that adds a running-operation flag and CIFS credentials
 * to the shared fields.
 */
package com.company.product.services.flr.core.model;

import com.company.product.api.services.credential.dto.CredentialDto;

public class FlrSessionContext extends AbstractFlrSessionContext<FlrSessionContext> {
    private boolean runningOperation;

    private CredentialDto cifsCredentials;

    /**
     * Closes the self-type loop so inherited setters return FlrSessionContext.
     */
    @Override
    protected FlrSessionContext me() {
        return this;
    }

    public boolean isRunningOperation() {
        return runningOperation;
    }

    /**
     * Returns this for chaining like the inherited setters; setCifsCredentials returns nothing.
     */
    public FlrSessionContext setRunningOperation(boolean runningScript) {
        this.runningOperation = runningScript;

        return this;
    }

    public CredentialDto getCifsCredentials() {
        return cifsCredentials;
    }

    public void setCifsCredentials(CredentialDto cifsCredentials) {
        this.cifsCredentials = cifsCredentials;
    }
}
