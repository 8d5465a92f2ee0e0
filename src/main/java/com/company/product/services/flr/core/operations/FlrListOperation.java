/*
 * Lists items in a file-level recovery session: the mounted filesystem or, when an
 * application-level (OLR) session is active for the path, that application's database items. Root
 * listings are answered from the cached result of the session's open operation.
 * openApplicationDatabase keeps at most one OLR session per context, reusing the one for the same
 * path or closing the others before it creates a new one. Shared context state is changed under
 * the context lock, but opening the OLR session runs outside it.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenApplicationSessionRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.call.OlrOpenResult;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;

import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class FlrListOperation extends AbstractListOperation<FlrSessionContext, FlrSession, FlrListResult> {

    @Override
    protected void listItems(String path, FlrSessionContext sessionContext, ItemRecoveryOperation operation,
                             Integer start, Integer limit, FlrConstants.LIST_FILTER listFilter) throws ItemRecoveryServiceException, GenericException {
        boolean olrSupport = sessionContext.isOlrSupport();
        OlrSessionInfo sessionInfo = sessionContext.getOlrSessionInfo(path);
        // An OLR session that is registered for the path but not in the ACTIVE state still falls
        // through to the filesystem listing.
        if (olrSupport && sessionInfo != null && sessionInfo.getState().equals(OlrSessionInfo.STATE.ACTIVE)) {
            listApplicationDatabase(path, sessionInfo, sessionContext, operation, start, limit, listFilter);
        } else {
            listFilesystem(path, sessionContext, operation);
        }
    }

    @Override
    protected void listRootFilesystem(String path, FlrSessionContext sessionContext, ItemRecoveryOperation operation) {
        synchronized (sessionContext.getLOCK()) {
            FlrOpenResult result = findOpenOperationResult(sessionContext, FlrOpenRequest.class);
            // A missing open result or a missing disk array gives an empty listing with a total of
            // 0; otherwise the total is the disk count, so three disks give 3.
            Object[] os = result != null && result.getDisks() != null ? result.getDisks() : FlrConstants.EMPTY_LIST;
            FlrSessionListResult listResult = new FlrSessionListResult((RestorableItem[]) os, path,
                    sessionContext.isOlrSupport(), false, FlrConstants.LIST_RESULT.OK, null, null, os.length);
            completeListOperation(sessionContext, operation, path, listResult);
        }
    }

    @Override
    protected void listRootApplicationDatabase(String path, FlrSessionContext sessionContext,
                                               ItemRecoveryOperation operation) {
        synchronized (sessionContext.getLOCK()) {
            FlrOpenResult result = findOpenOperationResult(sessionContext, FlrOpenRequest.class);
            // Same rule as the filesystem root, applied to the databases reported by the open
            // result.
            Object[] os = result != null && result.getDatabases() != null ? result.getDatabases() : FlrConstants.EMPTY_LIST;
            FlrSessionListResult listResult = new FlrSessionListResult((RestorableItem[]) os, path,
                    sessionContext.isOlrSupport(), false, FlrConstants.LIST_RESULT.OK, null, null, os.length);
            completeListOperation(sessionContext, operation, path, listResult);
        }
    }

    @Override
    protected void openApplicationDatabase(String path, FlrSessionContext sessionContext,
                                           ItemRecoveryOperation operation) throws GenericException {
        OlrSession olrSession;
        synchronized (sessionContext.getLOCK()) {
            // A path that already has an OLR session is answered from its cached open result
            // instead of being opened again.
            if (sessionContext.getOlrSessionInfo(path) != null) {
                alerter.l7info("services.olr.creating.session.exist", sessionContext.getUuid(), path);
                FlrSessionListResult listResult = findOlrOpenOperationResult(sessionContext, path);
                completeListOperation(sessionContext, operation, path, listResult);
                return;
            }
            // Only one OLR session is kept per context, so each existing one is closed and its
            // cached result removed before the map is cleared.
            Collection<OlrSessionInfo> oldOlrSessions = sessionContext.getOlrSessions().values();
            for (OlrSessionInfo olrSessionInfo : oldOlrSessions) {
                alerter.l7info("services.olr.closing.session", sessionContext.getUuid(), olrSessionInfo.getPath());
                olrSessionInfo.getSession().close();
                removeResultFromCache(sessionContext, olrSessionInfo.getPath());
            }
            sessionContext.getOlrSessions().clear();
            alerter.l7info("services.olr.opening.session", sessionContext.getUuid(), path);
            // The new session is registered before it is opened, so a second call for the same
            // path takes the cached branch above instead of opening again.
            olrSession = sessionContext.getSession().createOlrSession(new FlrOpenApplicationSessionRequest(path));
            OlrSessionInfo sessionInfo = new OlrSessionInfo(sessionContext.getApplicationType(), path, olrSession);
            sessionContext.getOlrSessions().put(path, sessionInfo);
        }

        OlrOpenRequest request = new OlrOpenRequest();
        operation.setRequest(request).setStarted();
        // The open call runs outside the context lock.
        OlrOpenResult result = olrSession.open(request);

        FlrConstants.LIST_RESULT listCallResult = FlrConstants.LIST_RESULT.OK;
        // INCORRECT_VERSION and INCORRECT_FORMAT keep their own result codes, STOPPED and OTHER
        // both become GENERIC_ERROR, and any other error value throws
        // FeatureNotSupportedException.
        if (result.getError() != null) {
            switch (result.getError()) {
                case INCORRECT_VERSION:
                    listCallResult = FlrConstants.LIST_RESULT.INCORRECT_VERSION;
                    break;
                case INCORRECT_FORMAT:
                    listCallResult = FlrConstants.LIST_RESULT.INCORRECT_FORMAT;
                    break;
                case STOPPED:
                case OTHER:
                    listCallResult = FlrConstants.LIST_RESULT.GENERIC_ERROR;
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
        }

        itemRecoveryResolverService.sortListResult(sessionContext.getApplicationType(), result.getItems());
        // Null items are listed as an empty array with a total of 0.
        FlrSessionListResult listResult = new FlrSessionListResult(result.getItems() == null
                ? (RestorableItem[]) FlrConstants.EMPTY_LIST : result.getItems(), path, sessionContext.isOlrSupport(),
                true, listCallResult, null, null, result.getItems() == null ? 0 : result.getItems().length);

        // The operation fails only when an error was reported and no items came back; an error
        // that comes with items still completes the listing, carries the error code and marks the
        // session ACTIVE.
        if (!(listCallResult == FlrConstants.LIST_RESULT.OK || result.getItems() != null)) {
            operation.setFailed();
        } else {
            completeListOperation(sessionContext, operation, path, listResult);
            synchronized (sessionContext.getLOCK()) {
                // The ACTIVE state makes listItems send later listings of this path to the
                // application database.
                sessionContext.getOlrSessionInfo(path).setState(OlrSessionInfo.STATE.ACTIVE);
            }
            alerter.l7info("services.olr.opened.session", sessionContext.getUuid(), path);
        }
    }

    @Override
    protected RestorableItem[] getRestorableItems(FlrListResult result) {
        // Only the result's files are offered as restorable items.
        return result.getFiles();
    }
}
