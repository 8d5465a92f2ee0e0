/*
 * Finds the application item session that serves the item's path, makes the path relative to that
 * session's root and calls the session's collectExtendedInfo. The operation is put into the
 * session's operation map under the lock before the call, so getOperationStatus can see it while
 * the call runs. The returned id is how ItemRecoveryService reads the result.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoRequest;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.OlrUtils;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.Utils;

/**
 * Collects all the properties of an application item, through the application item session that
 * serves its path. The finished operation holds them as its result.
 */
public abstract class AbstractCollectExtendedInfoOperation<T extends AbstractSessionContext<T, S>, S extends Session>
        extends AbstractItemRecoveryOperation<T, S> implements OlrSessionInfoHolder<T, S> {

    public String run(String sessionUuid, String path) throws ItemRecoveryServiceException {
        try {
            // Every failure, including a wrong path or a failed collect, leaves run as an
            // ItemRecoveryServiceException.
            T sessionContext = retrieveContext(sessionUuid);
            ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
            OlrSessionInfo sessionInfo;
            OlrCollectExtendedInfoRequest request;
            synchronized (sessionContext.getLOCK()) {
                assertActive(sessionContext);
                sessionInfo = getOlrSessionInfo(sessionContext, path);
                // A path outside any application item session throws before any operation is
                // recorded.
                if (sessionInfo == null || sessionInfo.getSession() == null) {
                    throw new ItemRecoveryServiceException(Lang.get("services.olr.wrong.path"));
                }
                request = new OlrCollectExtendedInfoRequest(OlrUtils.olrAbsoluteToRelative(sessionInfo.getPath(), path));
                operation.setRequest(request).setStarted();
                sessionContext.getOperations().put(operation.getId(), operation);
            }
            try {
                // Runs outside the lock, so a slow collect does not hold up other calls on the
                // session.
                OlrCollectExtendedInfoResult result = sessionInfo.getSession().collectExtendedInfo(request);
                assertHasResult(result);
                synchronized (sessionContext.getLOCK()) {
                    // Found is 1 because the properties of exactly one item were collected.
                    operation.setResult(result).setSucceeded().setFound(1);
                }
            } catch (Throwable t) {
                // The operation is marked failed with the error's description before the rethrow,
                // so its status shows why it failed.
                synchronized (sessionContext.getLOCK()) {
                    operation.setFailed().setReason(Utils.getDescription(t));
                }
                throw t;
            }
            return operation.getId();
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }
}
