/*
 * Lists one level of a virtual-mount recovery session and returns the id of the list operation
 * that holds the result. run fetches the session context from ephemeral storage by uuid and
 * registers a new operation in it. It serves the listing from the context's per-path cache when
 * the cached window covers the request. Otherwise it fetches by list mode, caches the fetch, and
 * marks the operation succeeded. FS_ROOT and APP_ROOT read disks or databases from the session's
 * open result. APP_CONTENTS opens a database as Exchange mailboxes or SQL tables. NORMAL lists
 * either paged Exchange items or filesystem entries. The operations map, the list cache and the
 * searcher all live on the context, and the map and the cache are touched under its LOCK.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.exchange.model.ExchangeItem;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.mssql.model.Table;
import com.company.product.api.plugin.features.virtualmount.call.ListRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFolder;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.rts.exchange.core.ExchangeItemSearcher;
import com.company.product.services.rts.exchange.core.ExchangeMailboxSearcher;
import com.company.product.services.rts.exchange.core.ExchangeService;
import com.company.product.services.rts.mssql.core.MsSqlSearcher;
import com.company.product.services.rts.mssql.core.SqlRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.ListItemsResult;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DatabaseInfo;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.facade.RtsItemRecoveryFacadeListType;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.util.version.VersionService;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VirtualMountListOperation extends AbstractItemRecoveryOperation {

    /**
     * Replaces the limit of any request whose start is 0. For example, start 0 with limit 50
     * becomes limit 10000, and that wider window is what gets fetched and cached.
     */
    private static final int FIRST_ITEM_LIST_SIZE = 10000;
    /**
     * Floor for the limit on a cache miss. For example, a limit of 200 is raised to 1000; a null
     * limit stays null.
     */
    private static final int ITEM_LIST_SIZE = 1000;

    @Autowired
    private SqlRecoveryService sqlRecoveryService;

    @Autowired
    private ExchangeService exchangeService;

    @Autowired
    private ExchangeMailboxSearcher exchangeMailboxSearcher;

    @Autowired
    private ExchangeItemSearcher exchangeItemSearcher;

    @Autowired
    private MsSqlSearcher msSqlSearcher;

    public String run(final ListPathRequest listPathRequest,
                      final RtsItemRecoveryFacadeListType rtsItemRecoveryFacadeListType)
            throws RtsItemRecoveryServiceException {
        try {
            final String uuid = listPathRequest.getUuid();
            final String path = listPathRequest.getPath();
            Integer start = listPathRequest.getStart();
            Integer limit = listPathRequest.getLimit();
            // With a null start the requested limit is kept unchanged.
            if (start != null && start == 0) {
                limit = FIRST_ITEM_LIST_SIZE;
            }
            // get flr session context
            final VirtualMountSessionContext virtualMountSessionContext =
                    (VirtualMountSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", uuid);

            // find searchable module
            final boolean isSearchable = rtsItemRecoveryFacadeListType.isSearchable();
            // For searchable lists the searcher is cleared first, so the searcher left on the
            // context afterwards is one set by this listing or carried by its cached result.
            if (isSearchable) {
                virtualMountSessionContext.clearVirtualMountContextSearcher();
            }
            alerter.l7info("services.rts.before.list",
                    virtualMountSessionContext.getUuid(),
                    path,
                    listPathRequest.getListFilter(),
                    listPathRequest.getListMode(),
                    start,
                    limit);
            // add operation to the map
            final ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
            FlrSessionListResult flrSessionListResult;
            // The operation is registered and the cache is read under the same lock, so both
            // reflect one consistent view of the context.
            synchronized (virtualMountSessionContext.getLOCK()) {
                virtualMountSessionContext.getOperations().put(operation.getId(), operation);
                flrSessionListResult = getCachedResult(virtualMountSessionContext, path);

                // but if this is index mode, we still have to check if this result is good
                if (Objects.nonNull(flrSessionListResult) && start != null && limit != null) {
                    // The window check runs only when start, limit and the cached start and count
                    // are all non-null; otherwise a cached hit is used as is. With cached start S
                    // and count C, the hit is discarded if start < S, start > S+C, or start+limit
                    // > S+C. For example, cached 0/10000 with request 9500/1000 gives 10500 >
                    // 10000 and triggers a refetch, while 100/1000 is served from cache.
                    if (flrSessionListResult.getStart() != null && flrSessionListResult.getCount() != null) {
                        if (start < flrSessionListResult.getStart() ||
                                start > flrSessionListResult.getStart() + flrSessionListResult.getCount() ||
                                start + limit > flrSessionListResult.getStart() + flrSessionListResult.getCount()) {
                            // clear cached index result
                            alerter.l7info("services.rts.list.cache2", virtualMountSessionContext.getUuid(), path);
                            flrSessionListResult = null;
                        }
                    }
                }
            }

            // use cached result or fetch real data
            if (Objects.nonNull(flrSessionListResult)) {
                alerter.l7info("services.rts.list.cache",
                        virtualMountSessionContext.getUuid(),
                        path);
            } else {
                if (Objects.nonNull(limit) && limit < ITEM_LIST_SIZE) {
                    limit = ITEM_LIST_SIZE;
                }
                // The limit passed here is already adjusted: 10000 for start 0, otherwise at least
                // 1000.
                flrSessionListResult = getListData(listPathRequest, path, virtualMountSessionContext, operation,
                        start, limit);
                // Copies the searcher that the fetch may have just set onto the result. Because
                // the result is cached with it, a later cache hit can restore the same searcher at
                // the end of run.
                flrSessionListResult.setVirtualMountContextSearcher(
                        virtualMountSessionContext.getVirtualMountContextSearcher());
                synchronized (virtualMountSessionContext.getLOCK()) {
                    // The cache may still reject the result; see addResultToCache.
                    addResultToCache(virtualMountSessionContext, path, flrSessionListResult);
                }
            }

            // mark operation as succeeded with its result
            synchronized (virtualMountSessionContext.getLOCK()) {
                // Success is set under the lock, the same lock that guards the operations map
                // where this operation was registered.
                operation.setResult(flrSessionListResult).setSucceeded();
            }
            // set session context modules if necessary (e.g. exchange mailbox or item searcher)
            if (isSearchable) {
                // The result and its searcher, whether from the cache or fresh, become the
                // context's current list result and searcher.
                virtualMountSessionContext.setVirtualMountSessionListResult(flrSessionListResult);
                virtualMountSessionContext.setVirtualMountContextSearcher(
                        flrSessionListResult.getVirtualMountContextSearcher());
            }
            return operation.getId();

        } catch (Throwable t) {
            // Any failure, including one from a missing or wrong-typed context, is wrapped as
            // RtsItemRecoveryServiceException.
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    private FlrSessionListResult getListData(ListPathRequest listPathRequest, String path,
                                             VirtualMountSessionContext virtualMountSessionContext, ItemRecoveryOperation operation,
                                             Integer start, Integer limit) throws GenericException, RtsItemRecoveryServiceException {
        FlrSessionListResult flrSessionListResult = null;
        // run list depending on mode
        try {
            // There is no default case, so an unmatched mode leaves the result null, and it is
            // logged as "null".
            switch (listPathRequest.getListMode()) {
                case NORMAL:
                    flrSessionListResult = listItems(path, virtualMountSessionContext, operation, start, limit);
                    break;
                case FS_ROOT:
                    flrSessionListResult = listRootFilesystem(path, virtualMountSessionContext);
                    break;
                case APP_ROOT:
                    flrSessionListResult = listRootApplicationDatabase(path, virtualMountSessionContext);
                    break;
                case APP_CONTENTS:
                    flrSessionListResult = openApplicationDatabase(path, virtualMountSessionContext);
                    break;
            }
            alerter.l7info("services.rts.list.done",
                    virtualMountSessionContext.getUuid(),
                    Objects.isNull(flrSessionListResult) ? "null" : flrSessionListResult.getObjectCount(),
                    path);
        } catch (Throwable t) {
            // set operation as failed
            operation.setFailed();
            throw t;
        }
        return flrSessionListResult;
    }

    private FlrSessionListResult getCachedResult(final VirtualMountSessionContext virtualMountSessionContext,
                                                 String path) {
        return virtualMountSessionContext.getListResultCache().get(path);
    }

    /**
     * The agent context decides the route: a path in its list goes to the paged application
     * listing, and any other path goes to the filesystem listing.
     */
    private FlrSessionListResult listItems(
            final String path, final VirtualMountSessionContext context, final ItemRecoveryOperation operation,
            final Integer start, final Integer limit)
            throws GenericException {
        final AgentSessionContext agentSessionContext = context.getAgentSessionContext();
        // check if it is application or filesystem resource
        return agentSessionContext.isPathInList(path) ?
                listApplicationDatabase(path, context, start, limit) :
                listFilesystem(path, context, operation);
    }

    private FlrSessionListResult listFilesystem(
            final String path, final VirtualMountSessionContext context, final ItemRecoveryOperation operation)
            throws GenericException {
        // all application types list the filesystem the same way
        switch (context.getAgentSessionContext().getApplicationType()) {
            default:
                // A leading slash produces an empty first component, which is dropped. For
                // example, "/disk-uuid" becomes ["disk-uuid"], while "/disk-uuid/p1/dir" keeps
                // three components.
                String[] pathComponents = path.split("/");
                if (pathComponents.length > 0 && "".equals(pathComponents[0])) {
                    pathComponents = Arrays.copyOfRange(pathComponents, 1, pathComponents.length);
                }
                // we are at disk level, list the partitions of that disk (pathComponents[0])
                Object[] os;
                // A single component is the disk level. Its partitions come from the session's
                // open result without a remote list call. An unknown disk uuid, a missing open
                // result or null partitions all give an empty list.
                if (pathComponents.length == 1) {
                    VirtualMountOpenResult openOperationResult = RtsUtils.findOpenOperationResult(context);
                    os = FlrConstants.EMPTY_LIST;
                    if (openOperationResult != null) {
                        for (VirtualMountDisk disk : openOperationResult.getDisks()) {
                            if (disk.getUuid().equals(pathComponents[0])) {
                                os = disk.getPartitions() != null ? disk.getPartitions() : FlrConstants.EMPTY_LIST;
                                break;
                            }
                        }
                    }
                } else {
                    // For deeper paths the request is recorded on the operation and marked started
                    // under the lock. The remote list call itself runs outside the lock.
                    final ListRequest request = new ListRequest(path, null, null, null, null);
                    synchronized (context.getLOCK()) {
                        operation.setRequest(request).setStarted();
                    }
                    os = context.getVirtualMountSession().list(request).getFiles();
                    if (Objects.isNull(os)) {
                        os = FlrConstants.EMPTY_LIST;
                    }
                    // Folders come first, then names in case-insensitive order.
                    sortFilesystemResult((NamedRestorableItem[]) os);
                }
                // os is never null at this point, so a result is always built, with its count
                // equal to the array length.
                return Objects.isNull(os) ? null : new FlrSessionListResult((RestorableItem[]) os, path,
                        true, false, FlrConstants.LIST_RESULT.OK, null, null, Integer.valueOf(os.length));
        }
    }

    /**
     * Only EXCHANGE and MS_SQL produce items. Any other application type leaves items null and
     * returns a null result. Outside production mode, emulated databases and items are injected in
     * place of real ones.
     */
    private FlrSessionListResult openApplicationDatabase(final String path,
                                                         final VirtualMountSessionContext virtualMountSessionContext)
            throws RtsItemRecoveryServiceException {
        final AgentSessionContext agentSessionContext = virtualMountSessionContext.getAgentSessionContext();

        NamedRestorableItem[] items = null;
        FlrConstants.LIST_RESULT listCallResult = FlrConstants.LIST_RESULT.OK;
        switch (agentSessionContext.getApplicationType()) {
            case EXCHANGE:
                // In production the database path is registered only when absent, so repeated
                // opens do not add duplicates. The mailbox searcher becomes the context's
                // searcher.
                if (VersionService.isProductionMode()) {
                    items = getExchangeMailboxes(agentSessionContext, path);
                    if (!agentSessionContext.isDatabaseInList(path)) {
                        agentSessionContext.addDatabasePath(path);
                    }
                    activateExchangeMailboxSearcher(virtualMountSessionContext);
                } else {
                    // inject a dummy database
                    agentSessionContext.addDatabaseInfo(path, new DatabaseInfo("EmulatedDbName", null, null));
                    if (!agentSessionContext.isDatabaseInList(path)) {
                        agentSessionContext.addDatabasePath(path);
                    }
                    // inject a dummy mailbox
                    items = new NamedRestorableItem[] {
                            new Folder("123", "test", Folder.TYPE.MAILBOX)
                    };
                }
                break;
            case MS_SQL:
                if (!VersionService.isProductionMode()) {
                    // inject a dummy database: its data file on the source, and that file mounted on the machine
                    agentSessionContext.addDatabaseInfo(path, new DatabaseInfo("EmulatedDbName",
                            new String[] {"C:\\Data\\EmulatedDbName.mdf"}, new String[] {RtsUtils.convertPath(agentSessionContext, path)}));
                    items = new NamedRestorableItem[] {
                            new Table("123", "dbo.Product"),
                            new Table("1234", "dbo.Marketing"),
                            new Table("12344", "dbo.Student"),
                            new Table("12346", "dbo.Price"),
                            new Table("12334", "dbo.Customers"),
                            new Table("156234", "dbo.Invoices"),
                            new Table("12534", "dbo.Sellers"),
                            new Table("123234", "dbo.Clients"),
                            new Table("143234", "dbo.Accountant"),
                            new Table("12345", "dbo.Persons")
                    };
                } else {
                    final ListItemsResult tables = sqlRecoveryService.listTables(
                            agentSessionContext, path);
                    // PERMISSIONS and STOPPED_INSTANCE errors become list result codes while the
                    // returned items are still used. Any other error throws
                    // FeatureNotSupportedException.
                    if (tables.getError() != null) {
                        switch (tables.getError()) {
                            case PERMISSIONS:
                                listCallResult = FlrConstants.LIST_RESULT.PERMISSIONS;
                                break;
                            case STOPPED_INSTANCE:
                                listCallResult = FlrConstants.LIST_RESULT.STOPPED_INSTANCE;
                                break;
                            default:
                                throw new FeatureNotSupportedException();
                        }
                    }
                    // Each table name serves as both the id and the name of its item.
                    items = tables.getItems().stream().map(
                            n -> new Table(n, n)
                    ).toArray(NamedRestorableItem[]::new);
                    // The SQL searcher is set only in production; the emulated branch leaves the
                    // searcher unchanged.
                    virtualMountSessionContext.setVirtualMountContextSearcher(msSqlSearcher);
                }
                break;
            default:
                break;
        }
        FlrSessionListResult flrSessionListResult = null;
        // The result is built only when items exist. Its count is the number of items, and the
        // start and limit are left null.
        if (Objects.nonNull(items)) {
            alerter.l7info("services.olr.opened.session", virtualMountSessionContext.getUuid(), path);
            flrSessionListResult = new FlrSessionListResult(items, path,
                    true, false, listCallResult, null, null, items.length);
        }
        return flrSessionListResult;
    }

    private void activateExchangeMailboxSearcher(final VirtualMountSessionContext virtualMountSessionContext) {
        virtualMountSessionContext.setVirtualMountContextSearcher(exchangeMailboxSearcher);
    }

    private NamedRestorableItem[] getExchangeMailboxes(
            final AgentSessionContext agentSessionContext, final String path) {
        return exchangeService.getMailboxes(agentSessionContext, path).toArray(new NamedRestorableItem[0]);
    }

    /**
     * Only EXCHANGE is supported; other types throw. The result is paged by start and limit. The
     * more-items flag is totalCount > items returned; for example, 1000 of 2500 gives true.
     */
    private FlrSessionListResult listApplicationDatabase(
            final String path, final VirtualMountSessionContext context,
            final Integer start, final Integer limit) {

        final FlrConstants.APP_TYPE applicationType =
                context.getAgentSessionContext().getApplicationType();
        switch (applicationType) {
            case EXCHANGE:
                final ItemListDescriptor<? extends ExchangeItem> itemListDescriptor =
                        getExchangeItemListDescriptor(context, path, start, limit);
                // Setting the item searcher here means a searchable NORMAL listing leaves this
                // searcher on the context.
                activateExchangeItemSearcher(context);
                final NamedRestorableItem[] items = itemListDescriptor.getItems().toArray(new NamedRestorableItem[0]);
                final int itemTotalCount = itemListDescriptor.getItemTotalCount();
                return new FlrSessionListResult(items, path, itemTotalCount > items.length, false,
                        true, true, start, limit, itemTotalCount);
            default:
                throw new FeatureNotSupportedException(
                        "Not supported application type " + applicationType);
        }
    }

    private void activateExchangeItemSearcher(final VirtualMountSessionContext virtualMountSessionContext) {
        virtualMountSessionContext.setVirtualMountContextSearcher(exchangeItemSearcher);
    }

    private ItemListDescriptor<? extends ExchangeItem> getExchangeItemListDescriptor(
            final VirtualMountSessionContext virtualMountSessionContext, final String path,
            final Integer start, final Integer limit) {
        return exchangeService.getItemListDescriptor(virtualMountSessionContext, path, start, limit, null);
    }

    /**
     * Reads the databases of the session's open result under the lock. A missing open result or
     * missing databases gives an empty list.
     */
    private FlrSessionListResult listRootApplicationDatabase(
            final String path, final VirtualMountSessionContext virtualMountSessionContext) {
        synchronized (virtualMountSessionContext.getLOCK()) {
            final VirtualMountOpenResult openOperationResult =
                    RtsUtils.findOpenOperationResult(virtualMountSessionContext);
            final Object[] os = (Objects.isNull(openOperationResult)
                    || Objects.isNull(openOperationResult.getDatabases())) ?
                    FlrConstants.EMPTY_LIST : openOperationResult.getDatabases();
            return new FlrSessionListResult((RestorableItem[]) os, path,
                    true, true, FlrConstants.LIST_RESULT.OK, null, null,
                    Integer.valueOf(os.length));
        }
    }

    /**
     * Same shape as the database root, but it lists the disks of the open result.
     */
    private FlrSessionListResult listRootFilesystem(
            final String path, final VirtualMountSessionContext virtualMountSessionContext) {
        synchronized (virtualMountSessionContext.getLOCK()) {
            final VirtualMountOpenResult openOperationResult =
                    RtsUtils.findOpenOperationResult(virtualMountSessionContext);
            final Object[] os = (openOperationResult == null || openOperationResult.getDisks() == null) ?
                    FlrConstants.EMPTY_LIST : openOperationResult.getDisks();
            return new FlrSessionListResult((RestorableItem[]) os, path,
                    true, true, FlrConstants.LIST_RESULT.OK, null, null, Integer.valueOf(os.length));
        }
    }

    /**
     * A null result is always cached. A non-null one is cached only if willBeCached accepts its
     * object count; otherwise only the rejection is logged.
     */
    private void addResultToCache(final VirtualMountSessionContext virtualMountSessionContext, final String path, final FlrSessionListResult flrSessionListResult) {
        final String uuid = virtualMountSessionContext.getUuid();
        if (Objects.isNull(flrSessionListResult) || willBeCached(flrSessionListResult.getObjectCount())) {
            final Map<String, FlrSessionListResult> listResultCache = virtualMountSessionContext.getListResultCache();
            listResultCache.put(path, flrSessionListResult);
            alerter.l7info("services.rts.caching.ok", uuid, path);
        } else alerter.l7info("services.rts.caching.reject", uuid, path);
    }

    /**
     * Sorts in place. For example, ["b.txt", folder "A", "a.txt"] becomes [A, a.txt, b.txt]. Names
     * that differ only in case compare equal, so their order follows Arrays.sort's stable
     * ordering.
     */
    private void sortFilesystemResult(NamedRestorableItem[] files) {
        Arrays.sort(files, (f1, f2) -> {
            boolean f1Folder = f1 instanceof VirtualMountFolder;
            boolean f2Folder = f2 instanceof VirtualMountFolder;
            if (!f1Folder && !f2Folder) {
                return f1.getName().compareToIgnoreCase(f2.getName());
            } else if (f1Folder && f2Folder) {
                return f1.getName().compareToIgnoreCase(f2.getName());
            } else {
                return f1Folder ? -1 : 1;
            }
        });
    }
}
