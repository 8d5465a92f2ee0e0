/*
 * Connects the NAS session context and session types to the download flow inherited from
 * AbstractDownloadOperation. Requested paths are passed on unchanged as an array. The close
 * operation is injected through a setter and returned on request.
 */
package com.company.product.services.rts.nas.core.operations;

import com.company.product.api.plugin.features.nas.call.NasDownloadRequest;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.flr.core.operations.AbstractDownloadOperation;
import com.company.product.services.flr.core.operations.DownloadableNasOperation;
import com.company.product.services.rts.nas.core.session.NasSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NasDownloadOperation extends
    AbstractDownloadOperation<NasSessionContext, NasFlrSession, NasDownloadRequest> implements DownloadableNasOperation<NasSessionContext> {

    private NasSessionCloseOperation nasSessionCloseOperation;

    @Autowired
    public void setNasSessionCloseOperation(NasSessionCloseOperation nasSessionCloseOperation) {
        this.nasSessionCloseOperation = nasSessionCloseOperation;
    }

    @Override
    protected String[] getDownloadPaths(final NasSessionContext sessionContext, final OlrSessionInfo olrSessionInfo, final List<String> paths)
            throws ItemRecoveryServiceException {
        // Copies the paths into an array in list order with no mapping; sessionContext and
        // olrSessionInfo are not read, so an empty list gives an empty array.
        return paths.toArray(new String[0]);
    }

    @Override
    public AbstractSessionCloseOperation<NasSessionContext, NasFlrSession> getSessionCloseOperation() {
        return nasSessionCloseOperation;
    }
}
