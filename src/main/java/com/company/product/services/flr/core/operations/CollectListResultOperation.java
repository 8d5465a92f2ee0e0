/*
 * Turns the stored result of an earlier successful operation in a session into one
 * FlrSessionListResult, so callers get a listing whatever call produced it. run looks up the
 * session context and, while holding the context's lock, checks that the session is active and
 * fetches the operation by id through retrieveSuccessfulOperation. It then branches on the
 * concrete result type. An open result gives its disk list at the root path "/", and FLR or OLR
 * search results give their objects with the path taken from the matching request. An existing
 * list result is returned as is, and any other type, or any failure, ends in an
 * ItemRecoveryServiceException.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.olr.call.OlrSearchRequest;
import com.company.product.api.plugin.features.olr.call.OlrSearchResult;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.ObjectUtils;

import org.springframework.stereotype.Component;

@Component
public class CollectListResultOperation<T extends AbstractSessionContext<T,S>, S extends Session>
        extends AbstractItemRecoveryOperation<T,S>
{
    /**
     * Everything from the active check to building the result runs under the context lock, so the
     * operation and its result are read in step with other code that holds the same lock. Any
     * Throwable raised here, including the service's own exceptions, leaves wrapped in a new
     * ItemRecoveryServiceException.
     */
    @SuppressWarnings("unchecked")
    public FlrSessionListResult run(String sessionId, String opId) throws ItemRecoveryServiceException
    {
        try {
            FlrSessionListResult result;
            T context = retrieveContext(sessionId);
            synchronized (context.getLOCK()) {
                assertActive(context);
                ItemRecoveryOperation op = retrieveSuccessfulOperation(context, opId);
                Result opResult = op.getResult();
                if (opResult instanceof FlrOpenResult) {
                    // A null disk array is replaced by FlrConstants.EMPTY_LIST, so disks.length
                    // and the item count never come from null; for example, a null array gives a
                    // count of 0.
                    NamedRestorableItem[] disks = ObjectUtils.firstNonNull(((FlrOpenResult) opResult).getDisks(), FlrConstants.EMPTY_LIST);
                    result = new FlrSessionListResult((RestorableItem[]) disks, "/",
                            context.isOlrSupport(), false, FlrConstants.LIST_RESULT.OK, null, null, disks.length);
                } else if (opResult instanceof FlrSearchResult) {
                    FlrSearchResult opSearchResult = (FlrSearchResult) opResult;
                    NamedRestorableItem[] objects = ObjectUtils.firstNonNull(opSearchResult.getObjects(), FlrConstants.EMPTY_LIST);
                    // The request is cast to FlrSearchRequest because this branch treats an
                    // FlrSearchResult as produced by that request type; its path tells the caller
                    // which folder the listing belongs to.
                    String path = ((FlrSearchRequest) op.getRequest()).getPath();
                    result = new FlrSessionListResult((RestorableItem[]) objects, path, opSearchResult.isHasMore(),
                            true, context.isOlrSupport(), false, null, null, objects.length);
                } else if (opResult instanceof OlrSearchResult) {
                    OlrSearchResult opSearchResult = (OlrSearchResult) opResult;
                    NamedRestorableItem[] objects = ObjectUtils.firstNonNull(opSearchResult.getObjects(), FlrConstants.EMPTY_LIST);
                    // Mirrors the FLR search branch, but reads the path from an OlrSearchRequest
                    // and passes true instead of false as the sixth constructor argument.
                    String path = ((OlrSearchRequest) op.getRequest()).getPath();
                    result = new FlrSessionListResult((RestorableItem[]) objects, path, opSearchResult.isHasMore(),
                            true, context.isOlrSupport(), true, null, null, objects.length);
                } else if (opResult instanceof FlrSessionListResult) {
                    result = (FlrSessionListResult) opResult;
                } else {
                    // Reached for any result that is not an open result, a search result or a list
                    // result.
                    throw new ItemRecoveryServiceException(Lang.get("services.flr.error.operation.not.list"));
                }
            }
            return result;
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * Runs three checks in order: the id is present in the context's operation map, the operation
     * succeeded, and it holds a result. Each failed check throws its own localized message, so the
     * caller can rely on a non-null result.
     */
    private ItemRecoveryOperation retrieveSuccessfulOperation(T context, String opId) throws ItemRecoveryServiceException {
        ItemRecoveryOperation op = context.getOperations().get(opId);
        if (op == null) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.such.operation"));
        }
        if (!op.isSucceeded()) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.operation.not.succeeded"));
        }
        
        if (op.getResult() == null) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.operation.no.result"));
        }
        return op;
    }
}
