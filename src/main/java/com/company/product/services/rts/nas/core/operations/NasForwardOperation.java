/*
 * Connects the NAS session context and session types to the inherited forward flow; its only
 * behaviour of its own is returning the injected NAS close operation.
 */
package com.company.product.services.rts.nas.core.operations;

import com.company.product.api.plugin.features.nas.call.NasDownloadRequest;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.services.flr.core.operations.AbstractForwardOperation;
import com.company.product.services.flr.core.operations.DownloadableNasOperation;
import com.company.product.services.rts.nas.core.session.NasSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NasForwardOperation extends AbstractForwardOperation<NasSessionContext, NasFlrSession, NasDownloadRequest> implements DownloadableNasOperation<NasSessionContext> {

    /**
     * Field injection of the NasSessionCloseOperation component; with Spring's default singleton
     * scope this is the same instance the download and open operations hold.
     */
    @Autowired
    private NasSessionCloseOperation nasSessionCloseOperation;

    @Override
    public AbstractSessionCloseOperation<NasSessionContext, NasFlrSession> getSessionCloseOperation() {
        return nasSessionCloseOperation;
    }

}
