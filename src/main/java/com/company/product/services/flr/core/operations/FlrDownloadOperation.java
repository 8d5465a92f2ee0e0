/*
 * Download operation for file-level sessions. It supplies the setter-injected session close
 * operation and chooses the paths handed to the download, converting them through OlrUtils when an
 * application-level session is involved.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrDownloadRequest;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.OlrUtils;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FlrDownloadOperation extends AbstractDownloadOperation<FlrSessionContext, FlrSession, FlrDownloadRequest>
        implements DownloadableFlrOperation<FlrSessionContext>{

    private FlrSessionCloseOperation flrSessionCloseOperation;

    @Autowired
    public void setFlrSessionCloseOperation(FlrSessionCloseOperation flrSessionCloseOperation) {
        this.flrSessionCloseOperation = flrSessionCloseOperation;
    }

    @Override
    public AbstractSessionCloseOperation<FlrSessionContext, FlrSession> getSessionCloseOperation() {
        return flrSessionCloseOperation;
    }

    @Override
    protected String[] getDownloadPaths(FlrSessionContext sessionContext, OlrSessionInfo olrSessionInfo,
                                        List<String> paths)
            throws ItemRecoveryServiceException {
        // Conversion happens only when the session supports OLR and olrSessionInfo is non-null;
        // otherwise the given paths are copied unchanged into an array in list order, so an empty
        // list gives an empty array.
        return sessionContext.isOlrSupport() && Objects.nonNull(olrSessionInfo)
                ? OlrUtils.olrAbsoluteToRelative(olrSessionInfo.getPath(), paths)
                : paths.toArray(new String[0]);
    }
}
