/*
 * Critical, dismissible, non-unique error event about updating a remote transporter. Each of its
 * three constructors picks different localisation keys and parameters from the host, an exit code
 * or a failure reason. rParam is always the transporter resource type uuid. lParam is set only in
 * the first constructor and on one exit-code path.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(
        uuid = "FCECF538CDCF49F6856DAB2B1FA196EB",
        id = "error373",
        isTransient = false,
        isCritical = true,
        dismissible = true,
        unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError373 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

    public EventError373(TransporterHost transporterHost) {
        // This generic title survives only for non-GENERIC hosts. GENERIC hosts overwrite it just
        // below with the error373 title that includes the host name.
        setL7Title("autoupdate.alarm.update.remote.transporter.failed.title");
        if (TransporterHost.TYPE.GENERIC.equals(transporterHost.getType())) {
            setL7Title("notification.error373.title", transporterHost.getName());
            setL7Description("notification.error373.text");
        } else {
            // In multitenancy mode the description omits the inventory vid and passes only the
            // host name.
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                setL7Description("autoupdate.alarm.update.remote.transporter.not.support.text.mt", transporterHost.getName());
            } else {
                setL7Description("autoupdate.alarm.update.remote.transporter.not.support.text",
                        InventoryTypeService.toVid(transporterHost),
                        transporterHost.getName());
            }
        }
        this.lParam = transporterHost.getId();
    }

    // Sets title, description and lParam only when exitCode equals
    // MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE. For any other code the constructor sets nothing here, and
    // lParam stays null.
    public EventError373(TransporterHost transporterHost, int exitCode) {
        if (exitCode == PackageDeploymentServiceException.MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE) {
            String transporterName = transporterHost.getName();
            setL7Title("notification.error373.title", transporterHost.getName());
            setL7Description("notification.error373.text1", transporterName);
            this.lParam = transporterHost.getId();
        }
    }

    // Accepts any Identifiable and puts the failure reason into the description. It never assigns
    // lParam, so getLParam returns null for events built this way.
    public EventError373(Identifiable transporterHost, String failureReason) {
        setL7Title("autoupdate.alarm.update.remote.transporter.failed.title");
        // As in the first constructor, multitenancy mode drops the inventory vid from the
        // description parameters.
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            setL7Description("autoupdate.alarm.update.remote.transporter.failed.text.mt", transporterHost.getName(), failureReason);
        } else {
            setL7Description("autoupdate.alarm.update.remote.transporter.failed.text",
                    InventoryTypeService.toVid(transporterHost),
                    transporterHost.getName(),
                    failureReason);
        }
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
