/*
 * Declares how a session is opened into a context. It extends the empty SessionService type, so
 * both share the same pairing of context type and session type.
 */
package com.company.product.services.core.session;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;

import java.util.List;

public interface SessionOpenService<T extends AbstractSessionContext<T, S>, S extends Session> extends SessionService<T, S> {

    /**
     * Fills the context with an open session for the given operation and reports failure as
     * ItemRecoveryServiceException; isInternal is a boxed Boolean, so the signature admits null.
     */
    void openSession(T context, ItemRecoveryOperation operation, ItemProgressListener progressListener,
                     Boolean isInternal, FlrConstants.APP_TYPE type,
                     List<String> roles) throws ItemRecoveryServiceException;
}
