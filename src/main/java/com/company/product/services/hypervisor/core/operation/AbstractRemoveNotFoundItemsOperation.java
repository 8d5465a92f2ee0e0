/*
 * Deletes inventory items of a discovery item that were no longer found, given as a map from type
 * to ids. run first drops unsupported-version alarm tracking for those items, then calls the
 * storage snapshot device mapping hook, and finally the subclass removeItems. The tracking cleanup
 * loads the items through the resolver, so it runs while they still exist, before removeItems
 * deletes them.
 */
package com.company.product.services.hypervisor.core.operation;

import com.company.product.services.alarmTracking.AlarmTrackingService;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractRemoveNotFoundItemsOperation {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterIct")
    protected Alerter alerter;

    @Autowired
    private AlarmTrackingService alarmTrackingService;

    /**
     * Removes the items planned for removal of the given discovery item.
     *
     * @param di
     * @param plannedForRemoval Elements that were no longer found. We need to delete them.
     *
     * @throws Exception
     */
    public void run(DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) throws Exception  {
        // remove unsupported alarm tracking
        removeUnsupportedAlarmTracking(plannedForRemoval);

        // remove from storage snapshot device mapping entry
        removeStorageSnapshotDeviceMapping(plannedForRemoval);

        // remove given data
        removeItems(di, plannedForRemoval);
    }

    /**
     * Loads the items of each type by id and removes alarm tracking only from those that implement
     * UnsupportedVersionTrackingAware. Items of other kinds are left untouched.
     */
    protected final void removeUnsupportedAlarmTracking(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        try {
            for (Map.Entry<HasTypeId, Set<Long>> entry : plannedForRemoval.entrySet()) {
                HasTypeId typeId = entry.getKey();
                // The set is copied into a list because the loader takes a list of ids.
                List<Long> removeIds = new ArrayList<Long>(entry.getValue());
                List<Identifiable> items = InventoryUtils.get(gr, typeId, removeIds);
                for (Identifiable item : items) {
                    if (item instanceof UnsupportedVersionTrackingAware) {
                        alerter.l7info("services.alarm.tracking.unsupported.remove.item", item.getName());
                        alarmTrackingService.removeTracking((UnsupportedVersionTrackingAware) item);
                    }
                }

            }
        } catch (Throwable t) {
            // The first failure ends the tracking cleanup for all remaining types, but it is only
            // logged. run still goes on to remove the items.
            alerter.error(t);
        }

    }

    /**
     * Does nothing by default. Subclasses override it to drop snapshot mapping entries before the
     * items are removed.
     */
    protected void removeStorageSnapshotDeviceMapping(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        // do nothing
    }

    /**
     * Performs the actual deletion. It is called last, after the tracking and mapping cleanup.
     */
    protected abstract void removeItems(DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) throws Exception;
}
