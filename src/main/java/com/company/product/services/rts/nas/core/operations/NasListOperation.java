/*
 * Lists the contents of a NAS restore session for the item recovery list flow. A path listing goes
 * through listNasFilesystem, which asks the session's plugin for that path, sorts the returned
 * files and completes the operation with an OK result. The root level is built instead from the
 * folders kept with the earlier open request's result. The stored open result, the operation's
 * request and its completion are handled while holding the session context's lock. Listing and
 * opening application databases do nothing for this session type.
 */
package com.company.product.services.rts.nas.core.operations;

import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.nas.call.NasOpenResult;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractListOperation;
import com.company.product.services.rts.nas.core.session.NasSessionContext;

import java.util.Arrays;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class NasListOperation extends
        AbstractListOperation<NasSessionContext, NasFlrSession, FlrListResult> {

    private static final String EXCEPTION_SESSION_INACTIVE = "Session is inactive";

    private int CACHE_MAX_RESULT_ITEMS = 1000;

    @Override
    protected void listItems(String path, NasSessionContext sessionContext, ItemRecoveryOperation operation,
                             Integer start,
                             Integer limit, FlrConstants.LIST_FILTER listFilter) throws ItemRecoveryServiceException, GenericException {
        // start, limit and listFilter are not passed on, so every call lists the whole path at
        // once with no paging.
        listNasFilesystem(path, sessionContext, operation);
    }

    @Override
    protected void listRootFilesystem(String path, NasSessionContext sessionContext, ItemRecoveryOperation operation) {
        // The lock keeps reading the stored open result and completing the operation from
        // interleaving with other work on the same context.
        synchronized (sessionContext.getLOCK()) {
            final NasOpenResult result = (NasOpenResult) findOpenOperationResult(sessionContext, FlrOpenRequest.class);
            // With no open result, or one without folders, the root completes OK with zero items.
            Object[] items = result != null && result.getFolders() != null ? result.getFolders() : FlrConstants.EMPTY_LIST;
            sortFilesystemResult((RestorableItem[]) items);

            // The final count equals the number of items, since the whole root is returned in one
            // result.
            final FlrSessionListResult listResult = new FlrSessionListResult((RestorableItem[]) items, path,
                    sessionContext.isOlrSupport(), false, FlrConstants.LIST_RESULT.OK, null, null,
                    Integer.valueOf(items.length)
            );
            completeListOperation(sessionContext, operation, path, listResult);
        }
    }

    /**
     * Does nothing, so the operation is neither started nor completed by this call.
     */
    @Override
    protected void listRootApplicationDatabase(String path, NasSessionContext sessionContext, ItemRecoveryOperation operation) {
    }

    @Override
    protected void openApplicationDatabase(String path, NasSessionContext sessionContext, ItemRecoveryOperation operation)
            throws GenericException {
    }

    @Override
    protected RestorableItem[] getRestorableItems(final FlrListResult result) {
        // The double cast through Object lets the result's files array be returned as
        // RestorableItem[]; the element type is checked only at runtime.
        return (RestorableItem[]) (Object) result.getFiles();
    }

    /**
     * Lists the content of the given path
     *
     * @param onceSelectedPath     The path for which to retrieve the items
     * @param sessionContext The session context, also used as locking object
     * @param operation      The client operation object
     * @throws ItemRecoveryServiceException if an {@link ItemRecoveryServiceException} occurs
     * @throws GenericException             if a {@link GenericException} occurs
     */
    protected void listNasFilesystem(final String onceSelectedPath, NasSessionContext sessionContext,
                                     final ItemRecoveryOperation operation)
            throws ItemRecoveryServiceException,
            GenericException {
        // For example "/a/b" splits into ["", "a", "b"]; the check below drops the leading empty
        // element, giving ["a", "b"].
        String[] pathComponents = onceSelectedPath.split("/");
        if (pathComponents.length > 0 && "".equals(pathComponents[0])) {
            pathComponents = Arrays.copyOfRange(pathComponents, 1, pathComponents.length);
        }

        // Only the path is filled in; the four other request fields stay null.
        final ListRequest request = new ListRequest(
                onceSelectedPath,
                null,
                null,
                    null,
                    null
        );

        // Only recording the request and marking the operation started happen under the lock; the
        // plugin call below runs outside it.
        synchronized (sessionContext.getLOCK()) {
            operation.setRequest(request).setStarted();
        }

        final NasFlrSession nasFlrSession = retrieveSession(sessionContext);
        final FlrListResult result = nasFlrSession.list(request);
        // The inherited check runs before the files are read from the result.
        assertHasResult(result);

        Object[] restorableItems = getRestorableItems(result);
        // A null files array becomes the empty list, so the listing still completes OK with a
        // count of zero.
        if (Objects.isNull(restorableItems)) {
            restorableItems = FlrConstants.EMPTY_LIST;
        }

        sortFilesystemResult((RestorableItem[]) restorableItems);

        final FlrSessionListResult resultMap = new FlrSessionListResult((RestorableItem[]) restorableItems, onceSelectedPath, sessionContext.isOlrSupport(),
                false, FlrConstants.LIST_RESULT.OK, null,
                null, Integer.valueOf(restorableItems.length)
        );

        completeListOperation(sessionContext, operation, onceSelectedPath, resultMap);
    }
}
