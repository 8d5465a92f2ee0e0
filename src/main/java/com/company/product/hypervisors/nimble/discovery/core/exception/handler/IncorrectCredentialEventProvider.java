/*
 * Builds the messages for a refresh that failed on rejected credentials. The alarm is an
 * EventError261 for the item and the discovery-item type uuid, and neither method reads the
 * throwable. The alert picks its title and description by the item's change status, covering a
 * failed add, edit or plain refresh.
 */
package com.company.product.hypervisors.nimble.discovery.core.exception.handler;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.hypervisors.nimble.inventory.facade.type.HpeNimbleInventoryTypeProvider;
import com.company.product.services.core.event.EventError261;
import com.company.product.services.core.state.Alert;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

import org.springframework.stereotype.Component;

@Component
public class IncorrectCredentialEventProvider implements ErrorEventProvider {

    @Override
    public AbstractEvent createAlarm(HpeNimbleDiscoveryItem discoveryItem, Throwable throwable) {
        return new EventError261(discoveryItem, HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_DISCOVERY_ITEM.getTypeUuid());
    }

    @Override
    public Alert createAlert(HpeNimbleDiscoveryItem discoveryItem, Throwable throwable) {
        HpeNimbleStateInfo.CHANGE_STATUS changeStatus = discoveryItem.getStateInfo().getChangeStatus();

        String deviceTypeName = discoveryItem.getDeviceTypeName();
        String title;
        String description;

        // Tested before hasChanges, so a pending creation reads as a failed add, not an edit.
        if (changeStatus.createIsPending()) {
            title = Lang.get("hpe.nimble.event.di.cannot.add.title", deviceTypeName);
            description = Lang.get("hpe.nimble.event.discovery.item.incorrect.credential.adding.content");
        } else if (changeStatus.hasChanges()) {
            title = Lang.get("hpe.nimble.event.di.cannot.edit.title", deviceTypeName);
            description = Lang.get("hpe.nimble.event.discovery.item.incorrect.credential.editing.content");
        } else {
            // No pending change means a routine refresh, so unlike the duplicate and permission
            // providers this case still yields an alert instead of throwing.
            title = Lang.get("hpe.nimble.event.di.cannot.refresh.title", deviceTypeName);
            description = Lang.get("hpe.nimble.event.discovery.item.incorrect.credential.refreshing.content");
        }

        return new Alert(0L, title, description);
    }
}
