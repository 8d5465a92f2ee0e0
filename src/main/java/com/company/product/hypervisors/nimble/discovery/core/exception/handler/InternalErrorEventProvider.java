/*
 * Turns an unexpected error raised while handling a Nimble discovery item into an alarm event and
 * an alert for the user. createAlert first builds the alarm through createAlarm and reuses its
 * description as the alert body, so both carry the same error text. The alert title depends on
 * whether the item is being added or edited.
 */
package com.company.product.hypervisors.nimble.discovery.core.exception.handler;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.state.Alert;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.Utils;

import org.springframework.stereotype.Component;

@Component
public class InternalErrorEventProvider implements ErrorEventProvider {

    @Override
    public Alert createAlert(HpeNimbleDiscoveryItem discoveryItem, Throwable exception) {
        AbstractEvent event = createAlarm(discoveryItem, exception);
        String description = event.getDescription();
        HpeNimbleStateInfo.CHANGE_STATUS changeStatus = discoveryItem.getStateInfo().getChangeStatus();

        String alertTitle;
        // CREATE_PENDING also makes hasChanges true, so the create check must come first or a new
        // item would get the edit title; CHANGE_PENDING falls through to the edit title.
        if (changeStatus.createIsPending()) {
            alertTitle = Lang.get("hpe.nimble.event.di.cannot.add.title", new Object[]{discoveryItem.getDeviceTypeName()});
        } else if (changeStatus.hasChanges()) {
            alertTitle = Lang.get("hpe.nimble.event.di.cannot.edit.title", new Object[]{discoveryItem.getDeviceTypeName()});
        } else {
            // Status NONE means no add or edit is in progress, so there is nothing to report and
            // no alert is built.
            throw new FeatureNotSupportedException();
        }

        return new Alert(0L, alertTitle, description);
    }

    @Override
    public AbstractEvent createAlarm(HpeNimbleDiscoveryItem discoveryItem, Throwable exception) {
        return new EventError63(
            discoveryItem,
            Lang.get("name.hpe.nimble.di", new Object[]{discoveryItem.getDeviceTypeName()}),
            Utils.getDescription(exception)
        );
    }
}
