/*
 * Refreshes one Azure storage account discovery item. run takes the exclusive lock and calls
 * doRefresh. doRefresh marks the item UPDATING, gets a token and lists the containers, then merges
 * them into the stored containers in one write block. For items already added, it then runs ICT on
 * all Azure jobs and lets the removal filter delete the containers the listing lacks. Success ends
 * in state OK. On failure, toAlarm picks the alarm, report routes it, and the item becomes
 * INACCESSIBLE.
 */
package com.company.product.hypervisors.azure.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.hypervisors.azure.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.event.AzureAccountMissingRequiredRoleAlarm;
import com.company.product.hypervisors.azure.discovery.core.event.AzureAccountNonExistentAlarm;
import com.company.product.hypervisors.azure.discovery.core.event.AzureCredentialsIncorrectAlarm;
import com.company.product.hypervisors.azure.discovery.core.event.AzureExpiredClientSecretAlarm;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureDiscoveryServiceException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.model.StateInfo;
import com.company.product.hypervisors.azure.discovery.core.services.AzureBlobContainerService;
import com.company.product.hypervisors.azure.discovery.core.services.AzureDiscoveryItemService;
import com.company.product.hypervisors.azure.discovery.core.util.AzureBlobUtils;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.microsoft.aad.msal4j.MsalServiceException;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Refreshes the blob containers of one Azure storage account under an exclusive lock: new
 * containers are added, known ones updated, and missing ones marked NOT_FOUND before the removal
 * filter decides which of them go.
 */
@Component("AzureRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractAzureDiscoveryOperation {

    /**
     * Joins storage account and container name into a container's uuid, so account acct1 and
     * container logs give acct1_logs. merge finds stored containers by this uuid, so changing it
     * would make every stored container look missing and every listed one look new.
     */
    private static final String UUID_SEPARATOR = "_";
    /**
     * The blob service status that toAlarm turns into the missing-role alarm.
     */
    private static final int HTTP_FORBIDDEN = 403;

    @Autowired private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired private AzureDiscoveryItemService azureDiscoveryItemService;
    @Autowired private AzureBlobContainerService azureBlobContainerService;
    @Autowired private IctService ictService;
    /**
     * deleteData hands this operation the planned ids and then removes only the ids still in the
     * map, so any id the operation takes out of the set is kept.
     */
    @Autowired @Qualifier("AzureFilterRemoveListOperation") private FilterRemoveListOperation filterRemoveListOperation;

    /**
     * doRefresh catches and reports its own failures and never rethrows them. This catch therefore
     * mostly sees a failing lock, and a refresh that fails inside doRefresh still returns normally
     * from run.
     */
    public void run(RefreshDiscoveryItemRequest request) throws AzureDiscoveryServiceException {
        // Stays null when lockExclusively throws, which is how the catch tells a lock failure from
        // a later one.
        LockResult lock = null;
        AzureDiscoveryItem di = request.getDiscoveryItem();
        try {
            lock = lockExclusively(di, LockOwner.create(Lang.get("azure.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH);
            doRefresh(di, request.getPreferredErrorTarget());
        } catch (Throwable t) {
            // When the request allows it, a lock that could not be taken is skipped quietly:
            // nothing is reported and nothing is thrown, though the finally block still runs.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            report(di, request.getPreferredErrorTarget(), new EventError63(di, getDiTypeName(), Utils.getDescription(t)));
            throw new AzureDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    private static String getDiTypeName() {
        return Lang.get("name.azure.di");
    }

    private void doRefresh(AzureDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        // Taken once, so every container added, updated or marked missing in this refresh gets the
        // same timestamp.
        DateTime timestamp = DatetimeUtils.getCurrentDatetime();
        // Read from the caller's item before the reattach. For a new item, no ICT runs, no
        // containers are deleted, and on failure the containers this attempt stored are removed.
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        try {
            di = gr.reattach(di);
            alerter.l7info(Options.prefixedBy(di), "azure.services.discovery.starting", di.getName(), di.getStorageAccount(), di.getId());
            // The status goes back to NONE at either end: through setState on success, and through
            // report's setState on failure.
            azureDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

            // The token request and the paged listing run before the write block, so the network
            // calls stay outside it, and a failure here skips the merge entirely.
            List<AzureBlobUtils.ContainerInfo> containers = AzureBlobUtils.listContainers(di.getStorageAccount(),
                    AzureBlobUtils.getAccessToken(di));
            // The lambda needs an effectively final variable, and di is reassigned above, hence
            // this copy.
            AzureDiscoveryItem finalDi = di;
            gr.write(() -> {
                List<AzureBlobContainer> missing = merge(finalDi, containers, timestamp);
                // For a new item the merge only stores containers; ICT and deletion run only for
                // an item that was already added.
                if (!isNew) {
                    try {
                        // Runs synchronously inside the write block. A failure is logged and stops
                        // neither deleteData nor the refresh.
                        ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                                CommonConstants.HvType.AZURE));
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                    // deleteData logs its own errors, so the item still reaches state OK even if a
                    // deletion fails.
                    deleteData(missing);
                }
            });
            // With preserveAlarms false, alarms from earlier failed refreshes are cleared along
            // with the alert.
            azureDiscoveryItemService.setState(di, Stateful.STATE.OK, false);
            alerter.l7info(Options.prefixedBy(di), "azure.services.discovery.finished", di.getName(), containers.size());
        } catch (Throwable t) {
            alerter.error(t);
            // report sets the item INACCESSIBLE whether the error went out as an alarm or as an
            // alert on the item.
            report(di, preferredErrorTarget, toAlarm(di, t));
            if (isNew) {
                AzureDiscoveryItem failedDi = di;
                try {
                    // Removes every container stored for the item, so a failed add leaves no
                    // containers behind. A failing cleanup is only logged.
                    gr.write(() -> gr.remove(azureBlobContainerService.getByDiscoveryItem(gr.reattach(failedDi))));
                } catch (Throwable t1) {
                    alerter.error(t1);
                }
            }
        }
    }

    /**
     * Adds the new containers and updates the known ones; returns the stored containers that the
     * listing no longer has, marked NOT_FOUND.
     */
    private List<AzureBlobContainer> merge(AzureDiscoveryItem di, List<AzureBlobUtils.ContainerInfo> containers, DateTime timestamp)
            throws Exception {
        // Stored containers are keyed by uuid, and each listed container is taken out of the map,
        // so what remains is the stored set the listing no longer has. For example, with stored
        // acct_a and acct_b and a listing of a and c: a is updated, c is created, and b is
        // returned as missing.
        Map<String, AzureBlobContainer> stored = new HashMap<>();
        for (AzureBlobContainer container : azureBlobContainerService.getByDiscoveryItem(di)) {
            stored.put(container.getUuid(), container);
        }
        for (AzureBlobUtils.ContainerInfo info : containers) {
            String uuid = di.getStorageAccount() + UUID_SEPARATOR + info.getName();
            AzureBlobContainer container = stored.remove(uuid);
            // A container not yet stored is created with its added time; known containers keep the
            // added time they have.
            if (container == null) {
                container = new AzureBlobContainer().setUuid(uuid).setName(info.getName()).setDiscoveryItem(di)
                        .setType(AzureBlobContainer.TYPE.AZURE_BLOB_CONTAINER).setAdded(timestamp);
            }
            // URL, object-lock support and updated time are refreshed for new and known containers
            // alike. The URL is the account's blob service address, a slash, and the container
            // name.
            container.setUrl(AzureBlobUtils.getBlobServiceUrl(di.getStorageAccount()) + "/" + info.getName())
                    .setSupportObjectLock(info.isImmutableStorageWithVersioning())
                    .setUpdated(timestamp);
            // Restores a container that an earlier refresh marked NOT_FOUND once the listing has
            // it again.
            container.setCondition(Hierarchical.CONDITION.NORMAL);
            gr.save(container);
        }
        List<AzureBlobContainer> missing = new ArrayList<>(stored.values());
        for (AzureBlobContainer container : missing) {
            container.setCondition(Hierarchical.CONDITION.NOT_FOUND);
            container.setUpdated(timestamp);
        }
        // Missing containers are only marked and saved here. Deleting them is left to deleteData,
        // which runs only for items already added.
        gr.save(missing);
        return missing;
    }

    private void deleteData(List<AzureBlobContainer> missing) {
        try {
            // With nothing missing, the removal filter is not run at all.
            if (missing.isEmpty()) {
                return;
            }
            // Planned removals are keyed by type, and only blob containers are planned here.
            Map<HasTypeId, Set<Long>> plannedForRemoval = new LinkedHashMap<>();
            plannedForRemoval.put(AzureConstants.TYPE.AZURE_BLOB_CONTAINER,
                    missing.stream().map(Identifiable::getId).collect(Collectors.toSet()));
            filterRemoveListOperation.run(plannedForRemoval);
            Set<Long> ids = plannedForRemoval.get(AzureConstants.TYPE.AZURE_BLOB_CONTAINER);
            // The filter may leave no entry or an empty set for the type, in which case nothing is
            // removed.
            if (ids != null && !ids.isEmpty()) {
                gr.remove(AzureBlobContainer.class, ids);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * The Azure error codes tell a wrong secret (AADSTS7000215) from an expired one
     * (AADSTS7000222) and a missing tenant or application; a storage account host that does not
     * resolve does not exist, and a 403 of the blob service means the application lacks its role.
     */
    private AbstractEvent toAlarm(AzureDiscoveryItem di, Throwable t) {
        // Failures are classified by their root cause because token and listing failures arrive
        // wrapped, for example an MSAL error inside the token future's ExecutionException.
        Throwable rootCause = Utils.getRootCause(t);
        // A null message becomes empty so the contains check cannot throw.
        String message = rootCause.getMessage() == null ? "" : rootCause.getMessage();
        if (rootCause instanceof MsalServiceException) {
            return message.contains("AADSTS7000222") ? new AzureExpiredClientSecretAlarm(di) : new AzureCredentialsIncorrectAlarm(di);
        }
        if (rootCause instanceof UnknownHostException) {
            return new AzureAccountNonExistentAlarm(di);
        }
        if (rootCause instanceof AzureBlobUtils.AzureBlobServiceException
                && ((AzureBlobUtils.AzureBlobServiceException) rootCause).getStatusCode() == HTTP_FORBIDDEN) {
            return new AzureAccountMissingRequiredRoleAlarm(di);
        }
        // Anything else falls back to the generic error event, using the root cause's description.
        return new EventError63(di, getDiTypeName(), Utils.getDescription(rootCause));
    }

    private void report(AzureDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, AbstractEvent alarm) {
        // Read before the state changes. A pending create picks the cannot-add title, other
        // pending changes pick the cannot-edit title, and otherwise the cannot-refresh title is
        // used.
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        try {
            // The request decides whether the error goes out as an alarm or as an alert attached
            // to the item.
            if (preferredErrorTarget.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, Lang.get(isNew ? "azure.event.di.cannot.add.title"
                        : hasChanges ? "azure.event.di.cannot.edit.title" : "azure.event.di.cannot.refresh.title"), alarm.getDescription()));
            }
            // Set in both branches. Failures inside this try are only logged, so reporting never
            // replaces the exception that run throws afterwards.
            azureDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
