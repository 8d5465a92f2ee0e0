/*
 * Builds the messages for a refresh that failed because the account lacks permissions. The alarm
 * is an EventError262 for the item and the discovery-item type uuid with the fixed product label.
 * The alert's title and description depend on whether the item's creation is pending or it has
 * other changes.
 */
package com.company.product.hypervisors.nimble.discovery.core.exception.handler;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.hypervisors.nimble.inventory.facade.type.HpeNimbleInventoryTypeProvider;
import com.company.product.services.core.event.EventError262;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.state.Alert;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

import org.springframework.stereotype.Component;

@Component
public class InsufficientPermissionEventProvider implements ErrorEventProvider {

    @Override
    public Alert createAlert(HpeNimbleDiscoveryItem discoveryItem, Throwable throwable) {
        HpeNimbleStateInfo.CHANGE_STATUS changeStatus = discoveryItem.getStateInfo().getChangeStatus();

        String deviceTypeName = discoveryItem.getDeviceTypeName();
        String title;
        String description;

        // Tested before hasChanges, so a pending creation is reported as a failed add.
        if (changeStatus.createIsPending()) {
            title = Lang.get("hpe.nimble.event.di.cannot.add.title", deviceTypeName);
            description = Lang.get("hpe.nimble.event.discovery.item.insufficient.permission.adding.content");
        } else if (changeStatus.hasChanges()) {
            title = Lang.get("hpe.nimble.event.di.cannot.edit.title", deviceTypeName);
            // Only the editing text receives the product label as an argument; the adding text
            // takes none.
            description = Lang.get("hpe.nimble.event.discovery.item.insufficient.permission.editing.content", "HPE Nimble");
        } else {
            // An item with no pending change has no alert text here; createAlert is called outside
            // the try in the refresh error handler, so this exception leaves handle before the
            // item is marked inaccessible.
            throw new FeatureNotSupportedException();
        }

        return new Alert(0L, title, description);
    }

    @Override
    public AbstractEvent createAlarm(HpeNimbleDiscoveryItem discoveryItem, Throwable throwable) {
        // Unlike the alert path, the alarm does not depend on change status and never throws.
        return new EventError262(discoveryItem, HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_DISCOVERY_ITEM.getTypeUuid(), "HPE Nimble");
    }
}
