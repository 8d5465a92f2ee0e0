/*
 * Meant to be called repeatedly, it checks for the local transporter and creates it if needed. It
 * returns true at once when transporterHostService already has a local one, and false when the
 * auto-create setting is off. Otherwise it adds a local record through
 * ManageTransporterOperation.add, discovers it through transporterService and emits
 * OnboardTransporterCreatedEvent. Any throwable is logged and reported as false, so the caller is
 * left to try again instead of seeing an exception.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.event.OnboardTransporterCreatedEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.NetUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registers the onboard transporter, the one installed on this machine beside the management
 * server, reached at this machine's address on the ports of the user data settings. Returns true
 * once the machine has its local transporter, so the periodic task can stop.
 */
@Component
public class ImportOnboardTransporterOperation extends AbstractTransporterOperation {

    /**
     * System settings (the auto-create flag and the onboard load) are read from this qualified
     * bean, while the ports come from UserdataSettingsService.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private UserdataSettingsService userdataSettingsService;

    @Autowired
    private ManageTransporterOperation manageTransporterOperation;

    public boolean run() {
        try {
            if (transporterHostService.getLocal() != null) {
                return true;
            }
            // When the setting is missing, auto-creation defaults to on.
            if (!settingsService.getBooleanValue("system.transporter.onboard.auto.create", true)) {
                return false;
            }
            alerter.l7info("services.transporter.detecting.transporter.setup");

            // The host is this machine's IP from NetUtils. The ports default to 9446 and
            // 9448–10000, and the load factor defaults to 6 through its setting. No type is set,
            // so add falls back to GENERIC.
            AddTransporterRequest request = new AddTransporterRequest()
                    .setName(Lang.get("services.transporter.default.name"))
                    .setDescription(Lang.get("services.transporter.default.descr", BrandingResolver.getApplicationName()))
                    .setHost(NetUtils.getLocalIp().getIp())
                    .setPort(userdataSettingsService.getIntegerValue("transporter.port1", 9446))
                    .setDataPortRangeStart(userdataSettingsService.getIntegerValue("transporter.range1Start", 9448))
                    .setDataPortRangeEnd(userdataSettingsService.getIntegerValue("transporter.range1End", 10000))
                    .setLoadFactor(settingsService.getIntegerValue("system.transporter.default.max.onboard.load", 6))
                    .setAdditionalLoadFactor(0)
                    .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO)
                    .setPreventModification(false)
                    .setFirewalled(false)
                    .setMonitorAddressChanges(true)
                    .setLocal(true);
            // add wraps its own failures in TransporterServiceException, which the catch below
            // turns into false.
            TransporterHost local = manageTransporterOperation.add(request).getTransporterHost();

            DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest().setTransporterHost(local);
            // The discovery request carries only the new host. The event is sent only after both
            // add and discover have returned.
            transporterService.discover(discoverRequest);
            alerter.event(PlatformEventConstants.SEVERITY.INFO, EventConstants.SOURCE.TRANSPORTER, new OnboardTransporterCreatedEvent());
            return true;
        } catch (Throwable t) {
            // A failure after add leaves the added record in place, because nothing here removes
            // it.
            alerter.error(t);
            return false;
        }
    }
}
