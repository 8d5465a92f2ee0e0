/*
 * Reads and updates S3CompatibleDiscoveryItem records and their state info through the
 * GenericResolver, and logs status and state changes to the discovery Alerter. setStatus and
 * setState change the item's S3CompatibleStateInfo and flush it inside a write transaction. They
 * work on the instance returned by gr.reattach. The lookups cover items in intermediate statuses,
 * items by endpoint and access key, an item's regions and its bucket count. The bucket count first
 * lists the item's regions through S3CompatibleRegionService. Most methods wrap any Throwable in
 * S3CompatibleDiscoveryItemServiceException.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.services;

import com.company.product.hypervisors.s3compatible.constants.S3CompatibleConstants;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleDiscoveryItemServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleStateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class S3CompatibleDiscoveryItemService {

    public S3CompatibleDiscoveryItemService(@Qualifier("AlerterDiscovery") Alerter alerter, GenericResolver gr,
            S3CompatibleRegionService s3CompatibleRegionService) {
        this.alerter = alerter;
        this.gr = gr;
        this.s3CompatibleRegionService = s3CompatibleRegionService;
    }

    
    @Transactional(readOnly = true)
    public Collection<S3CompatibleDiscoveryItem> getInIntermediateStatuses() throws S3CompatibleDiscoveryItemServiceException {
        try {
            // Selects items whose stateInfo.status is in the set returned by
            // STATUS.getIntermediateStates(). The stateInfo alias accompanies the dotted
            // stateInfo.status attribute.
            return gr.getMultipleByAttribute(S3CompatibleDiscoveryItem.class,
                                            Restriction.withAlias(new String[]{"stateInfo"}),
                                            new Object[]{"stateInfo.status",
                                            S3CompatibleStateInfo.STATUS.getIntermediateStates()});
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(S3CompatibleDiscoveryItem di, S3CompatibleStateInfo.STATUS status) throws S3CompatibleDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            // Nothing is saved or logged when the item is not found or already has the requested
            // status, so setting a status the item already holds leaves its alert untouched.
            if (di != null && di.getStateInfo().getStatus() != status) {
                S3CompatibleStateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                // Setting NONE keeps any existing alert; only the other statuses clear it.
                if (S3CompatibleStateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null); // reset the alert if we are performing an operation
                }
                // Only the state info object is saved and flushed, not the item itself.
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "s3compatible.services.discovery.item.status.change", new Object[]{status});
            }
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public S3CompatibleDiscoveryItem setState(S3CompatibleDiscoveryItem di, Stateful.STATE state, boolean preserveAlarms)
            throws S3CompatibleDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            // Every call resets the status to NONE and the progress to 0, whatever the new state.
            // The clean-up below runs only when state.isOk().
            di.getStateInfo().setState(state).setStatus(S3CompatibleStateInfo.STATUS.NONE).setProgress(0);
            if (state.isOk()) {
                di.getStateInfo().setAlert(null); // reset the alert when the new state is ok
                // Pending edit changes are applied, and the change status is cleared, only for an
                // ok state. With preserveAlarms true, the item's alarms are kept.
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(S3CompatibleStateInfo.CHANGE_STATUS.NONE);
                if (!preserveAlarms) {
                    alerter.clearAlarmsForItem(di);
                }
            }
            gr.saveAndFlush(di);

            // The message key follows the state: an ok state logs a state change, and any other
            // state logs a state reset.
            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), state.isOk() ? "s3compatible.services.discovery.item.state.change"
                    : "s3compatible.services.discovery.item.state.reset", new Object[]{state});

            // Callers should use the returned instance, which is the reattached item that was
            // saved.
            return di;
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryItemServiceException(t);
        }
    }

    public List<S3CompatibleDiscoveryItem> getByEndpointAndAccessKey(String endpoint, String accessKey) {
        // Both endpoint and accessKey must match. No restriction such as the name sort used
        // elsewhere is passed, and exceptions from the resolver reach the caller unwrapped.
        return gr.getMultipleByAttribute(S3CompatibleDiscoveryItem.class,
                                         null,
                                         new Object[]{"endpoint",
                                         endpoint,
                                         "accessKey",
                                         accessKey});
    }

    public void updateLastViewed(Long id) throws S3CompatibleDiscoveryItemServiceException {
        try {
            // The id is turned into an inventory vid with the discovery-item type before the
            // lookup. An unknown id leaves nothing to update, and the call returns quietly.
            S3CompatibleDiscoveryItem item = (S3CompatibleDiscoveryItem) InventoryUtils.get(gr,
                    InventoryTypeService.toVid(S3CompatibleConstants.TYPE.S3_COMPATIBLE_DISCOVERY_ITEM, id));
            if (item != null) {
                // The viewed time is set to the current datetime and saved without a flush.
                item.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.save(item);
            }
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryItemServiceException(t);
        }
    }

    public List<String> getRegions(S3CompatibleDiscoveryItem di) throws S3CompatibleDiscoveryItemServiceException {
        try {
            // The reattach and the initialize call both run inside the closure given to
            // gr.readAndReturn. The regions collection is therefore initialized while the
            // reattached item is in use, and only then handed back.
            return (List<String>) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    S3CompatibleDiscoveryItem localDi = gr.reattach(di);
                    gr.initialize(localDi.getRegions());
                    return (T) localDi.getRegions();
                }
            });
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryItemServiceException(t);
        }
    }

    public int getBucketCount(S3CompatibleDiscoveryItem di) throws S3CompatibleDiscoveryItemServiceException {
        try {
            // A failure while listing regions surfaces as S3CompatibleRegionServiceException and
            // is wrapped again here.
            List<S3CompatibleRegion> regions = s3CompatibleRegionService.get(di);
            // Counts the buckets whose region attribute is given the region list fetched just
            // above.
            return gr.getInstanceCount(S3CompatibleBucket.class, null, new Object[]{"region", regions});
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryItemServiceException(t);
        }
    }

    /**
     * The Alerter bean is chosen by the AlerterDiscovery qualifier on the constructor parameter.
     */
    @Qualifier("AlerterDiscovery")
    private final Alerter alerter;
    private final GenericResolver gr;
    private final S3CompatibleRegionService s3CompatibleRegionService;

}
