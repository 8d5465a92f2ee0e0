/*
 * Lists paths of a session. The public run method fills in defaults, registers an operation under
 * the context lock, and answers NORMAL requests from the list cache when it can. Otherwise it
 * hands off to the subclass hooks outside the lock. The hooks build their listings with
 * listFilesystem or listApplicationDatabase, and both end in completeListOperation, which records
 * the result on the operation and caches it. The session's operations map is shared state: run
 * adds to it, and findOpenOperationResult and findOlrOpenOperationResult search it for the results
 * of earlier open calls.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.olr.call.OlrListResult;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.OlrUtils;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.i18n.Lang;

import java.util.Iterator;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Lists a path of a session in one of the list modes: the disks (FS_ROOT), the application
 * databases found (APP_ROOT), the content of a database once it is opened (APP_CONTENTS), or a
 * path (NORMAL). A listing runs as an operation of the session and is kept in its list cache, so
 * the same path is listed from the cache next time.
 *
 * @param <R> the result the session's own list call returns
 */
public abstract class AbstractListOperation<T extends AbstractSessionContext<T, S>, S extends Session, R extends Result>
        extends AbstractItemRecoveryOperation<T, S> {

    /**
     * Hook for NORMAL mode and any unlisted mode. It is the only hook that receives the paging
     * values and the filter.
     */
    protected abstract void listItems(String path, T sessionContext, ItemRecoveryOperation operation, Integer start,
                                      Integer limit, FlrConstants.LIST_FILTER listFilter) throws ItemRecoveryServiceException, GenericException;

    protected abstract void listRootFilesystem(String path, T sessionContext, ItemRecoveryOperation operation);

    protected abstract void listRootApplicationDatabase(String path, T sessionContext, ItemRecoveryOperation operation);

    protected abstract void openApplicationDatabase(String path, T sessionContext, ItemRecoveryOperation operation)
            throws GenericException;

    /**
     * Pulls the items out of the session's own list result. A null return is treated as an empty
     * listing by listFilesystem.
     */
    protected abstract RestorableItem[] getRestorableItems(R result);

    /**
     * Lists the path and returns the id of the finished operation, whose result the list result
     * collection returns. A failure marks the operation failed and is rethrown.
     */
    public String run(ListPathRequest request) throws ItemRecoveryServiceException {
        try {
            T sessionContext = retrieveContext(request.getUuid());
            // Defaults: a null or empty path becomes "/", and a missing list mode or list filter
            // becomes NORMAL.
            String path = request.getPath() == null || request.getPath().isEmpty() ? "/" : request.getPath();
            FlrConstants.LIST_MODE listMode = request.getListMode() == null ? FlrConstants.LIST_MODE.NORMAL : request.getListMode();
            FlrConstants.LIST_FILTER listFilter = request.getListFilter() == null ? FlrConstants.LIST_FILTER.NORMAL : request.getListFilter();
            ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
            FlrSessionListResult cached;
            // The lock covers only the bookkeeping. The listing below runs without it, so other
            // calls that take the lock are not held up while the session lists.
            synchronized (sessionContext.getLOCK()) {
                assertActive(sessionContext);
                alerter.l7info("services.flr.before.list", sessionContext.getUuid(), path, listFilter, listMode,
                        request.getStart(), request.getLimit());
                // The operation is registered before the cache lookup, so even a cache hit returns
                // an id that the caller can look up.
                sessionContext.getOperations().put(operation.getId(), operation);
                // Only NORMAL mode uses the cache, and the key is the path alone, so start, limit
                // and filter play no part in a hit. The root and application modes always list
                // again.
                cached = listMode == FlrConstants.LIST_MODE.NORMAL ? sessionContext.getListResultCache().get(path) : null;
                if (cached != null) {
                    operation.setResult(cached).setSucceeded().setFound(cached.getObjectCount());
                    return operation.getId();
                }
            }
            try {
                // NORMAL and any mode not named here go to listItems.
                switch (listMode) {
                    case FS_ROOT:
                        listRootFilesystem(path, sessionContext, operation);
                        break;
                    case APP_ROOT:
                        listRootApplicationDatabase(path, sessionContext, operation);
                        break;
                    case APP_CONTENTS:
                        openApplicationDatabase(path, sessionContext, operation);
                        break;
                    case NORMAL:
                    default:
                        listItems(path, sessionContext, operation, request.getStart(), request.getLimit(), listFilter);
                        break;
                }
            } catch (Throwable t) {
                // The failure is recorded on the operation under the lock before it is rethrown,
                // so callers polling the id see it as failed.
                synchronized (sessionContext.getLOCK()) {
                    operation.setFailed().setReason(Lang.get("services.flr.error.list", t.getMessage()));
                }
                throw t;
            }
            return operation.getId();
        } catch (Throwable t) {
            // Every throwable, including an ItemRecoveryServiceException from retrieveContext or
            // assertActive, is wrapped in a new ItemRecoveryServiceException.
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * The disks, and the partitions of a disk, are listed from the open result; any deeper path
     * through the session's own list.
     */
    protected void listFilesystem(String path, T sessionContext, ItemRecoveryOperation operation)
            throws ItemRecoveryServiceException, GenericException {
        if ("/".equals(path)) {
            listRootFilesystem(path, sessionContext, operation);
            return;
        }
        // StringUtils.split drops empty tokens. For example, "/abc" and "/abc/" both give ["abc"]
        // and list the partitions of disk abc, while "/abc/p1" gives two components and goes to
        // the session's list.
        String[] pathComponents = StringUtils.split(path, '/');
        if (pathComponents.length == 1) {
            // The disks come from the succeeded FlrOpenRequest operation. No open result, no
            // disks, or no disk with a matching uuid all leave the partitions empty.
            FlrOpenResult openResult = findOpenOperationResult(sessionContext, FlrOpenRequest.class);
            RestorableItem[] partitions = FlrConstants.EMPTY_LIST;
            // The loop does not stop at a match, so if several disks share the uuid, the last one
            // wins.
            for (FlrDisk disk : openResult == null || openResult.getDisks() == null ? new FlrDisk[0] : openResult.getDisks()) {
                if (disk.getUuid().equals(pathComponents[0]) && disk.getPartitions() != null) {
                    partitions = disk.getPartitions();
                }
            }
            completeListOperation(sessionContext, operation, path, new FlrSessionListResult(partitions, path,
                    sessionContext.isOlrSupport(), false, FlrConstants.LIST_RESULT.OK, null, null, partitions.length));
            return;
        }
        // No start or limit is passed, so a deeper directory is listed whole in one call.
        ListRequest request = new ListRequest(path, null, null, ListRequest.FILTER.NORMAL, null);
        synchronized (sessionContext.getLOCK()) {
            // The request is recorded on the operation before the call, so it is visible while the
            // listing runs.
            operation.setRequest(request).setStarted();
        }
        @SuppressWarnings("unchecked")
        R result = (R) retrieveSession(sessionContext).list(request);
        assertHasResult(result);
        RestorableItem[] items = getRestorableItems(result);
        if (items == null) {
            items = FlrConstants.EMPTY_LIST;
        }
        // Sorting happens before completion, so the cached listing keeps the sorted order.
        sortFilesystemResult(items);
        completeListOperation(sessionContext, operation, path,
                new FlrSessionListResult(items, path, sessionContext.isOlrSupport(), false, FlrConstants.LIST_RESULT.OK,
                        null, null, items.length));
    }

    /**
     * Lists a path inside an opened application database, in pages when start or limit are given.
     */
    protected void listApplicationDatabase(String path, OlrSessionInfo sessionInfo, T sessionContext,
                                           ItemRecoveryOperation operation, Integer start, Integer limit,
                                           FlrConstants.LIST_FILTER listFilter) throws ItemRecoveryServiceException, GenericException {
        // The path is made relative to the opened database's path. The callback updates the
        // operation's progress and found count while the listing runs.
        ListRequest request = new ListRequest(OlrUtils.olrAbsoluteToRelative(sessionInfo.getPath(), path), start, limit,
                DtoHelperService.convertTo(ListRequest.FILTER.class, listFilter),
                (totalFound, progress) -> operation.setProgress(progress).setFound(totalFound));
        synchronized (sessionContext.getLOCK()) {
            operation.setRequest(request).setStarted();
        }
        OlrListResult result = sessionInfo.getSession().list(request);
        assertHasResult(result);
        // A null item array from the session is treated as an empty page.
        ApplicationItem[] items = result.getItems() == null ? new ApplicationItem[0] : result.getItems();
        // The ordering is applied only when the session info knows its application type.
        if (sessionInfo.getType() != null) {
            itemRecoveryResolverService.sortListResult(sessionInfo.getType(), items);
        }
        // A null start counts as 0. For example, start 100 with 50 items and a total of 200 gives
        // 150 < 200, so items remain after this page.
        int first = start == null ? 0 : start;
        completeListOperation(sessionContext, operation, path,
                new FlrSessionListResult(items, path, first + items.length < result.getTotal(), false,
                        sessionContext.isOlrSupport(), true, start, limit, result.getTotal()));
    }

    /**
     * The result of the session's open call, or null when the session holds none.
     */
    @SuppressWarnings("unchecked")
    protected <O extends Result> O findOpenOperationResult(T sessionContext, Class<? extends Request> openRequestClass) {
        // Returns the first succeeded operation whose request is an instance of the given class.
        // If several match, the one the map yields first wins.
        for (ItemRecoveryOperation operation : sessionContext.getOperations().values()) {
            if (openRequestClass.isInstance(operation.getRequest()) && operation.isSucceeded()) {
                return (O) operation.getResult();
            }
        }
        return null;
    }

    /**
     * The listing made when the application database at the path was opened.
     */
    protected FlrSessionListResult findOlrOpenOperationResult(T sessionContext, String path) {
        // Success is not checked here: any OlrOpenRequest operation whose list result has the same
        // path matches.
        for (ItemRecoveryOperation operation : sessionContext.getOperations().values()) {
            if (operation.getRequest() instanceof OlrOpenRequest && operation.getResult() instanceof FlrSessionListResult
                    && Objects.equals(path, ((FlrSessionListResult) operation.getResult()).getPath())) {
                return (FlrSessionListResult) operation.getResult();
            }
        }
        // Falls back to the cached listing and then to an empty result with a count of 0, so the
        // method never returns null.
        FlrSessionListResult cached = sessionContext.getListResultCache().get(path);
        return cached != null ? cached : new FlrSessionListResult(FlrConstants.EMPTY_LIST, path,
                sessionContext.isOlrSupport(), true, FlrConstants.LIST_RESULT.OK, null, null, 0);
    }

    /**
     * Drops the cached listings of the path and of everything below it.
     */
    protected void removeResultFromCache(T sessionContext, String path) {
        // Removing through the key set's iterator drops the entries from the cache map itself. For
        // example, "/db" removes "/db" and "/db/t1".
        Iterator<String> iterator = sessionContext.getListResultCache().keySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().startsWith(path)) {
                iterator.remove();
            }
        }
    }

    protected void completeListOperation(T sessionContext, ItemRecoveryOperation operation, String path,
                                         FlrSessionListResult listResult) {
        // The result and the cache entry are set in one locked step, so a later run either misses
        // the cache or finds a completed listing.
        synchronized (sessionContext.getLOCK()) {
            operation.setResult(listResult).setSucceeded().setFound(listResult.getObjectCount());
            // A listing over the limit still completes the operation, but it is not cached, so the
            // next request for that path lists it again.
            if (willBeCached(listResult.getObjectCount())) {
                sessionContext.getListResultCache().put(path, listResult);
            }
        }
    }

    protected S retrieveSession(T sessionContext) throws ItemRecoveryServiceException {
        S session = sessionContext.getSession();
        if (session == null) {
            // A context without a session is reported with the same not-active error that
            // assertActive uses.
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.session.state.is.not.active"));
        }
        return session;
    }
}
