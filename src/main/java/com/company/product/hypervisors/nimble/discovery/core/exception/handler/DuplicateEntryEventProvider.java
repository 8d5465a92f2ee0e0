/*
 * Builds the alert or alarm for a refresh that failed because the item duplicates another one.
 * Both methods expect the throwable to be an HpeNimbleDiscoveryException carrying that other item
 * and build the same EventError64 from the item, its localized device name and the duplicate; the
 * alert reuses the event's description under an add or edit title.
 */
package com.company.product.hypervisors.nimble.discovery.core.exception.handler;

import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.state.Alert;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

import org.springframework.stereotype.Component;

@Component
public class DuplicateEntryEventProvider implements ErrorEventProvider {

    @Override
    public Alert createAlert(HpeNimbleDiscoveryItem discoveryItem, Throwable throwable) {
        // The cast holds because only DUPLICATE_DISCOVERY_ITEM discovery exceptions are routed
        // here; the attached item is null if the thrower never set it.
        HpeNimbleDiscoveryException duplicateException = (HpeNimbleDiscoveryException) throwable;
        HpeNimbleDiscoveryItem duplicatedItem = duplicateException.getDiscoveryItem();

        EventError64 error64 = new EventError64(discoveryItem, Lang.get("name.hpe.nimble.di", discoveryItem.getDeviceTypeName()),
                                                duplicatedItem);

        HpeNimbleStateInfo.CHANGE_STATUS changeStatus = discoveryItem.getStateInfo().getChangeStatus();

        String title;
        String description;
        // Tested first, so when both checks would hold a pending creation is reported as a failed
        // add; other pending changes get the edit title.
        if (changeStatus.createIsPending()) {
            title = Lang.get("hpe.nimble.event.di.cannot.add.title", discoveryItem.getDeviceTypeName());
            description = error64.getDescription();
        } else if (changeStatus.hasChanges()) {
            title = Lang.get("hpe.nimble.event.di.cannot.edit.title", discoveryItem.getDeviceTypeName());
            description = error64.getDescription();
        } else {
            // With no pending change there is no alert text, so the alert path throws; the alarm
            // path has no such limit.
            throw new FeatureNotSupportedException();
        }

        return new Alert(0L, title, description);
    }

    @Override
    public AbstractEvent createAlarm(HpeNimbleDiscoveryItem discoveryItem, Throwable throwable) {
        // Same cast and lookup as the alert path, but the event is returned as the alarm whatever
        // the change status.
        HpeNimbleDiscoveryException duplicateException = (HpeNimbleDiscoveryException) throwable;
        HpeNimbleDiscoveryItem duplicatedItem = duplicateException.getDiscoveryItem();

        return new EventError64(discoveryItem, Lang.get("name.hpe.nimble.di", discoveryItem.getDeviceTypeName()),
                                duplicatedItem);
    }

}
