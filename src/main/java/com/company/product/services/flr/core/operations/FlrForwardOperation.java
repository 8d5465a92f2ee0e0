/*
 * Forward operation for file-level sessions using FlrDownloadRequest; it only adds access to the
 * FlrSessionCloseOperation injected through its setter, as the download and export operations do.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrDownloadRequest;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FlrForwardOperation extends AbstractForwardOperation<FlrSessionContext, FlrSession,
        FlrDownloadRequest> implements DownloadableFlrOperation<FlrSessionContext>{

    /**
     * Stays null until Spring calls the setter, so getSessionCloseOperation returns null on an
     * instance built outside the container.
     */
    private FlrSessionCloseOperation flrSessionCloseOperation;

    @Autowired
    public void setFlrSessionCloseOperation(FlrSessionCloseOperation flrSessionCloseOperation) {
        this.flrSessionCloseOperation = flrSessionCloseOperation;
    }

    @Override
    public AbstractSessionCloseOperation<FlrSessionContext, FlrSession> getSessionCloseOperation() {
        return flrSessionCloseOperation;
    }
}
