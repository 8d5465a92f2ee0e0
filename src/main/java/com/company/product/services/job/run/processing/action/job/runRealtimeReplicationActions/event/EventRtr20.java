/*
 * Persistent error event reporting that a hot-add target cannot be used, naming the VM in the
 * title and the transporter in the description.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "C0A70FEEFEBF11EDBE560242AC120002", id = "error.rtr20.cannot.use.hot.add.target", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr20 extends AbstractEvent {

  // A null VM name falls back to localized common.na. transporterHost must not be null, because
  // its vid, from InventoryTypeService.toVid, and its name are read unconditionally for the
  // description.
  public EventRtr20(String vmName, TransporterHost transporterHost) {
    setL7Title("vmware.event.real.time.replication.rtr20.cannot.use.hot.add.target.title", vmName != null ? vmName : Lang.get("common.na"));
    setL7Description("vmware.event.real.time.replication.rtr20.cannot.use.hot.add.target.text",
        InventoryTypeService.toVid(transporterHost),
        transporterHost.getName());
  }
}
