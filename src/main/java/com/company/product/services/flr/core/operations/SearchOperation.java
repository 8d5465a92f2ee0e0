/*
 * Starts an item search inside an open recovery session as a background task and returns an
 * operation id that callers can poll. run takes the context lock and chooses application-level
 * (OLR) search or file-level search. It builds the matching request with a progress callback bound
 * to the operation, registers the operation in the context and hands it to startSearch.
 * startSearch queues a task that runs the plugin search without the lock, then writes the started
 * state, result or failure back to the operation under that same lock. convertOlrCriteria turns UI
 * filter criteria, keyed by numeric type id, into plugin search criteria keyed by target class
 * name.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.SearchRequest;
import com.company.product.api.plugin.features.itemrestore.model.ItemRestoreSession;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.olr.OlrSearchAttribute;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrSearchRequest;
import com.company.product.api.plugin.features.olr.call.OlrSearchResult;
import com.company.product.api.plugin.features.olr.call.search.BasicCriterion;
import com.company.product.api.plugin.features.olr.call.search.SearchCriteria;
import com.company.product.api.plugin.features.olr.call.search.SearchCriterion;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.OlrUtils;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.TypedDataFilter;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.backup.nasflr.NasFlrSessionImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Uses inherited members for context lookup, the active check, logging, task queueing and type or
 * attribute resolution.
 */
public abstract class SearchOperation<T extends AbstractSessionContext<T, S>, S extends Session> extends AbstractItemRecoveryOperation<T, S>
        implements OlrSessionInfoHolder<T, S> {

    /**
     * Returns the operation id as soon as the task is queued, while the search finishes later. Any
     * Throwable raised while preparing, such as a failed lookup or a bad filter, is wrapped in
     * ItemRecoveryServiceException.
     */
    public String run(String uuid, String path, TypedDataFilter filter)
            throws ItemRecoveryServiceException {
        try {
            T sessionContext = retrieveContext(uuid);
            // Created before the lock is taken, so the progress lambdas can capture it and its id
            // can be returned after the synchronized block.
            final ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
            // Context state and its operations map are read and changed only under this lock, and
            // the worker task in startSearch uses the same lock.
            synchronized (sessionContext.getLOCK()) {
                assertActive(sessionContext);
                alerter.l7info("services.flr.before.search", sessionContext.getUuid(), path, filter.toString());
                Map<String, List<DataFilterCriterion>> criteriaToTypeMap = filter.getCriteria();
                final OlrSessionInfo sessionInfo = getOlrSessionInfo(sessionContext, path);
                // OLR mode needs both the context flag and an OLR session found for this path.
                // Without both, the file-level search is used even in a context that supports OLR.
                final boolean olrMode = sessionContext.isOlrSupport() && Objects.nonNull(sessionInfo);
                Request request = null;
                Map<String, SearchCriteria> targetCriteriaMap;
                if (olrMode) {
                    // The OLR session works with paths relative to its own path, so the caller's
                    // absolute path is converted first.
                    final String resultantPath = OlrUtils.olrAbsoluteToRelative(sessionInfo.getPath(), path);
                    targetCriteriaMap = convertOlrCriteria(criteriaToTypeMap, sessionInfo.getType());
                    // The callback copies the plugin's reported progress and running found count
                    // onto the shared operation.
                    request = new OlrSearchRequest(resultantPath, filter.getCount(),
                            (totalFound, progress) -> operation.setProgress(progress).setFound(totalFound), targetCriteriaMap);
                } else {
                    // In file-level mode only the first criterion under the DEFAULT_TYPE key is
                    // read, and its value becomes the search token. Other criteria and type keys
                    // are not used.
                    List<DataFilterCriterion> defaultCriteria = criteriaToTypeMap.get("DEFAULT_TYPE");
                    String token = defaultCriteria.get(0).getValue();

                    request = new FlrSearchRequest(path, filter.getCount(),
                            (totalFound, progress) -> operation.setProgress(progress).setFound(totalFound), token);
                }

                operation.setRequest(request);
                // Registered before the task is queued, so pollers can find the operation by id
                // while it is still waiting to run.
                sessionContext.getOperations().put(operation.getId(), operation);
                // The OLR branch searches the per-path OLR session, and the file-level branch
                // searches the context's main session.
                startSearch(sessionContext, operation, olrMode ? (ItemRestoreSession) sessionInfo.getSession()
                        : (ItemRestoreSession) sessionContext.getSession());
            }
            return operation.getId();
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * The branch is picked from the runtime type of the session passed in. The work is queued on
     * the task executor, so this method returns without waiting for the search.
     */
    @SuppressWarnings("unchecked")
    private void startSearch(T sessionContext, ItemRecoveryOperation operation, ItemRestoreSession session) {
        final boolean olrMode = session instanceof OlrSession;
        // Checked before the generic FlrSession branch, so a NasFlrSessionImpl is searched through
        // its own search method.
        final boolean nasMode = (Object) session instanceof NasFlrSessionImpl;
        taskExecutorService.queue(Lang.get("services.flr.search.task"), BasicAccountInfo.create(), taskInfo -> {
            try {
                Result result;
                Object[] resultObjects;
                // Only the state change is locked. The plugin search below runs outside the lock,
                // so other calls on the context are not blocked while it runs.
                synchronized (sessionContext.getLOCK()) {
                    operation.setStarted();
                }
                if (olrMode) {
                    result = ((OlrSession) session).search((OlrSearchRequest) operation.getRequest());
                    resultObjects = result == null ? null : ((OlrSearchResult) result).getObjects();
                } else if (nasMode) {
                    result = ((NasFlrSessionImpl) (Object) session).search((FlrSearchRequest) operation.getRequest());
                    resultObjects = result == null ? null : ((FlrSearchResult) result).getObjects();
                } else {
                    result = ((FlrSession) session).search((FlrSearchRequest) operation.getRequest());
                    resultObjects = result == null ? null : ((FlrSearchResult) result).getObjects();
                }
                assertHasResult(result);
                // When there is a result but no object array, an empty result with the flag false
                // replaces it. Later readers then get an array and a found count of zero.
                if (resultObjects == null) {
                    resultObjects = olrMode ? new Folder[0] : new FlrFile[0];
                    result = olrMode ? new OlrSearchResult(false, (ApplicationItem[]) resultObjects)
                            : new FlrSearchResult(false, (FlrFsObject[]) resultObjects);
                } else {
                    // A plugin may return more objects than the request's limit. For example, with
                    // a limit of 100 and 150 objects returned, the result becomes the first 100
                    // with the flag true, while found below is still set to 150.
                    int limit = ((SearchRequest) operation.getRequest()).getLimit();
                    if (resultObjects.length > limit) {
                        result = olrMode ?
                                new OlrSearchResult(true, (ApplicationItem[]) Arrays.copyOfRange(resultObjects, 0, limit))
                                : new FlrSearchResult(true, (FlrFsObject[]) Arrays.copyOfRange(resultObjects, 0, limit));
                    }
                }
                synchronized (sessionContext.getLOCK()) {
                    // Found is the untruncated object count, and it replaces the last value
                    // written by the progress callback.
                    operation.setResult(result).setSucceeded().setFound(resultObjects.length);
                }
                alerter.l7info("services.flr.search.done", sessionContext.getUuid(), resultObjects.length);
            } catch (Throwable t) {
                alerter.error(t);
                synchronized (sessionContext.getLOCK()) {
                    operation.setFailed().setReason(Utils.getDescription(t));
                }
                alerter.l7warn("services.flr.exception", sessionContext.getUuid(), operation.getReason());
            }
        });
    }

    /**
     * Each map key is a numeric type id, and only the first criterion in its list is treated as
     * the root. A root without children becomes one LIKE criterion in conjunction mode. A root
     * with children becomes one LIKE criterion per child, joined by AND or OR. For example, an OR
     * root over two named children gives two LIKE criteria in DISJUNCTION mode under the resolved
     * class name.
     */
    private Map<String, SearchCriteria> convertOlrCriteria(Map<String, List<DataFilterCriterion>> criteriaToTypeMap, FlrConstants.APP_TYPE appType)
            throws ItemRecoveryServiceException {
        Map<String, SearchCriteria> targetCriteriaMap = new HashMap<>(criteriaToTypeMap.size());
        for (String typeId :
                criteriaToTypeMap.keySet()) {
            List<DataFilterCriterion> sourceCriteria = criteriaToTypeMap.get(typeId);
            // Keys are parsed as Float, so "1" and "1.0" resolve the same way. A non-numeric key
            // or an unresolved type aborts the whole conversion.
            Class targetObjectClass = itemRecoveryResolverService.convertTypeToClass(Float.valueOf(typeId));
            if (targetObjectClass == null) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.olr.filter.object.supported", typeId));
            }
            DataFilterCriterion rootDataFilter = sourceCriteria.get(0);
            // Conjunction is the default, and it is also the mode used for a single criterion
            // without children.
            SearchCriteria.MODE mode = SearchCriteria.MODE.CONJUNCTION;
            SearchCriterion[] criteria;
            if (rootDataFilter.getCriteria() == null) {
                OlrSearchAttribute attribute = itemRecoveryResolverService.convertSearchAttribute(appType, rootDataFilter.getName());
                // The criterion name is mapped to an OLR attribute for the session's application
                // type, and the filter value is matched with LIKE.
                criteria = new SearchCriterion[]{new BasicCriterion(SearchCriterion.MODE.LIKE, false, attribute.toString(), rootDataFilter.getValue())};
            } else {
                switch (rootDataFilter.getType()) {
                    case AND:
                        mode = SearchCriteria.MODE.CONJUNCTION;
                        break;
                    case OR:
                        mode = SearchCriteria.MODE.DISJUNCTION;
                        break;
                    default:
                        // Root types other than AND and OR are rejected rather than flattened.
                        throw new ItemRecoveryServiceException(Lang.get("services.flr.error.olr.filter.not.supported", rootDataFilter.getType()));
                }
                criteria = new SearchCriterion[rootDataFilter.getCriteria().size()];
                List<DataFilterCriterion> rootCriteria = rootDataFilter.getCriteria();
                // Each child is converted on its own; nested criteria of the children are not
                // read.
                for (int i = 0; i < rootCriteria.size(); i++) {
                    DataFilterCriterion dfc = rootCriteria.get(i);
                    OlrSearchAttribute attribute = itemRecoveryResolverService.convertSearchAttribute(appType, dfc.getName());
                    criteria[i] = new BasicCriterion(SearchCriterion.MODE.LIKE, false, attribute.toString(), dfc.getValue());
                }
            }
            // If two type ids resolve to the same class, the key handled later in the map's
            // iteration order overwrites the earlier one.
            targetCriteriaMap.put(targetObjectClass.getName(), new SearchCriteria(criteria, mode));
        }
        return targetCriteriaMap;
    }
}
