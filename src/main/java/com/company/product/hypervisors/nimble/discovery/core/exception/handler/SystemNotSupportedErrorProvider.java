/*
 * Reports that a Nimble system's version is not supported, as an alert for a pending add or edit
 * and as a VersionNotSupportedAlarm for the item. Neither method reads the exception. Only the
 * item's change status and device type name shape the text.
 */
package com.company.product.hypervisors.nimble.discovery.core.exception.handler;

import com.company.product.hypervisors.nimble.discovery.core.event.VersionNotSupportedAlarm;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.state.Alert;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

import org.springframework.stereotype.Component;

@Component
public class SystemNotSupportedErrorProvider implements ErrorEventProvider {

    @Override
    public Alert createAlert(HpeNimbleDiscoveryItem discoveryItem, Throwable exception) {
        HpeNimbleStateInfo.CHANGE_STATUS changeStatus = discoveryItem.getStateInfo().getChangeStatus();

        String alertTitle;
        String alertContent;

        // The adding title and content take no arguments, so the device type is not named. Only
        // the edit title passes getDeviceTypeName. CREATE_PENDING is tested first because it also
        // counts as hasChanges.
        if (changeStatus.createIsPending()) {
            alertTitle = Lang.get(
                "hpe.nimble.event.discovery.item.version.not.supported.adding.title",
                new Object[]{}
            );
            alertContent = Lang.get("hpe.nimble.event.discovery.item.version.not.supported.adding.content", new Object[]{});
        } else if (changeStatus.hasChanges()) {
            alertTitle = Lang.get("hpe.nimble.event.di.cannot.edit.title", new Object[]{discoveryItem.getDeviceTypeName()});
            alertContent = Lang.get("hpe.nimble.event.discovery.item.version.not.supported.editing.content", new Object[]{});
        } else {
            // Status NONE has no pending add or edit to explain, so an exception is thrown
            // instead.
            throw new FeatureNotSupportedException();
        }

        return new Alert(0L, alertTitle, alertContent);
    }

    @Override
    public AbstractEvent createAlarm(HpeNimbleDiscoveryItem discoveryItem, Throwable exception) {
        return new VersionNotSupportedAlarm(discoveryItem);
    }
}
