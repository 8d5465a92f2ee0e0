/*
 * Service exception that carries an optional REASON, so callers can branch on the cause and look
 * up its message; every constructor sets reason, possibly to null.
 */
package com.company.product.services.agent;

import com.company.product.services.agent.AgentServiceConstants.REASON;
import com.company.product.services.core.service.GenericServiceException;

public class AgentServiceException extends GenericServiceException {

    private final REASON reason;

    public AgentServiceException(final Throwable e) {
        this(e, null);
    }

    public AgentServiceException(final REASON reason) {
        // The message is the constant name, for example FREE_SPACE, or the text null when reason
        // is null.
        super(String.valueOf(reason));
        this.reason = reason;
    }

    public AgentServiceException(final Throwable e, final REASON reason) {
        super(e);
        this.reason = reason;
    }

    public AgentServiceException(final String description, final REASON reason) {
        super(description);
        this.reason = reason;
    }

    public REASON getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "AgentServiceException{" +
                "\nreason=" + reason + "} " + super.toString();
    }
}
