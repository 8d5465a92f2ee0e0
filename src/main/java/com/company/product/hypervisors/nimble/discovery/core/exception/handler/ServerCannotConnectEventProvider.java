/*
 * Builds the alert and alarm reported when a Nimble discovery item's server can't be reached. The
 * alert text is chosen from the item's change status: the adding text names both host and device
 * type, while the editing text names only the device type. The alarm ignores the thrown exception
 * and carries the item, the discovery-item type UUID and a fixed product label.
 */
package com.company.product.hypervisors.nimble.discovery.core.exception.handler;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.hypervisors.nimble.inventory.facade.type.HpeNimbleInventoryTypeProvider;
import com.company.product.services.core.event.EventError260;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.state.Alert;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

import org.springframework.stereotype.Component;

@Component
public class ServerCannotConnectEventProvider implements ErrorEventProvider {

    @Override
    public Alert createAlert(HpeNimbleDiscoveryItem discoveryItem, Throwable exception) {
        String host = discoveryItem.getHost();
        HpeNimbleStateInfo.CHANGE_STATUS changeStatus = discoveryItem.getStateInfo().getChangeStatus();

        String alertTitle;
        String alertContent;

        String deviceTypeName = discoveryItem.getDeviceTypeName();
        // Order matters: CREATE_PENDING also satisfies hasChanges, so testing createIsPending
        // first keeps a new item from getting the edit text.
        if (changeStatus.createIsPending()) {
            alertTitle = Lang.get("hpe.nimble.event.di.cannot.add.title", new Object[]{deviceTypeName});
            alertContent = Lang.get("hpe.nimble.event.discovery.item.server.disconnect.adding.content", new Object[]{host, deviceTypeName});
        } else if (changeStatus.hasChanges()) {
            alertTitle = Lang.get("hpe.nimble.event.di.cannot.edit.title", new Object[]{deviceTypeName});
            alertContent = Lang.get("hpe.nimble.event.discovery.item.server.disconnect.editing.content", new Object[]{deviceTypeName});
        } else {
            // NONE has no pending add or edit to describe, so the caller gets an exception instead
            // of an alert.
            throw new FeatureNotSupportedException();
        }

        return new Alert(0L, alertTitle, alertContent);
    }

    @Override
    public AbstractEvent createAlarm(HpeNimbleDiscoveryItem discoveryItem, Throwable exception) {
        // The exception is not read, so every connection failure produces the same event for a
        // given item.
        return new EventError260(discoveryItem, HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_DISCOVERY_ITEM.getTypeUuid(), "HPE Nimble");
    }
}
