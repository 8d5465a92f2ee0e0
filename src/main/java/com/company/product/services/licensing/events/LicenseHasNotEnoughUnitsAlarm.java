/*
 * Builds a not-enough-units alarm from a list of per-unit usage limits. Each entry becomes a
 * Verdict holding its allocated count, its new limit and a localized unit name. The verdict list
 * goes to the superclass through setVerdicts. The same list is also wrapped in a Custom object and
 * serialized into UTF-8 bytes stored as the event's custom info, so both views carry the same
 * entries in input order.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.model.ProtectedUsageLimitInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@EventObject(uuid = "8A9E9EF14261D4F8014261D4F8050000",
        id = "lic8",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LicenseHasNotEnoughUnitsAlarm extends AbstractExceedUsageLimitMoreLinkEvent {

    public LicenseHasNotEnoughUnitsAlarm(List<ProtectedUsageLimitInfo> protectedUsageLimitInfos) {
        super();
        setL7Title("notification.lic8.title");
        setL7Description("notification.lic8.text");
        // Sized to the input. An empty input produces no verdicts and is not rejected here, while
        // a null list fails at size() with a NullPointerException.
        List<Verdict> verdicts = new ArrayList<>(protectedUsageLimitInfos.size());
        for (ProtectedUsageLimitInfo protectedItemInfo : protectedUsageLimitInfos) {
            // For example, a SOCKET entry resolves the key notification.lic8.text.1, and Lang.get
            // turns it into the display text carried by the verdict; an unsupported unit type
            // aborts the whole constructor.
            String unitName = Lang.get(getUnitNameKey(protectedItemInfo.getUnitType()));
            Verdict verdict = new AbstractExceedUsageLimitMoreLinkEvent.Verdict(protectedItemInfo.getAllocated(), protectedItemInfo.getNewLimit(), unitName);
            verdicts.add(verdict);
        }
        setVerdicts(verdicts);
        Custom custom = new Custom(verdicts);
        // The charset is given explicitly so the stored bytes do not depend on the platform
        // default encoding.
        setCustomInfo(RenderingUtils.serialize(custom).getBytes(StandardCharsets.UTF_8));
    }

    // Maps a unit type to its lic8 message key; the numeric suffixes belong to this event and do
    // not line up with the lic6 keys in LimitViolationHardAlarm. A null unitType makes the switch
    // throw NullPointerException, and any type without a case, such as the monitoring types,
    // throws FeatureNotSupportedException.
    private String getUnitNameKey(AllocationInfo.UNIT_TYPE unitType) {
        String unitNameKey = null;
        switch (unitType) {
            case WORKLOAD:
                unitNameKey = "notification.lic8.text.5";
                break;
            case VM:
                unitNameKey = "notification.lic8.text.2";
                break;
            case SOCKET:
                unitNameKey = "notification.lic8.text.1";
                break;
            case EC2_INSTANCES:
                unitNameKey = "notification.lic8.text.3";
                break;
            case PHYSICAL_SERVERS:
                unitNameKey = "notification.lic8.text.4";
                break;
            case PHYSICAL_WORKSTATIONS:
                unitNameKey = "notification.lic8.text.8";
                break;
            case OFFICE365_USERS:
                unitNameKey = "notification.lic8.text.6";
                break;
            case ORACLE_DATABASES:
                unitNameKey = "notification.lic8.text.7";
                break;
            case SOCKET_FOR_RTR:
                unitNameKey = "notification.lic8.text.1.rtr";
                break;
            case VM_FOR_RTR:
                unitNameKey = "notification.lic8.text.2.rtr";
                break;
            case WORKLOAD_FOR_RTR:
                unitNameKey = "notification.lic8.text.5.rtr";
                break;
            case TOTAL_NAS_SIZE:
                unitNameKey = "notification.lic8.text.10";
                break;
            default:
                throw new FeatureNotSupportedException("unit type not supported: " + unitType);
        }
        return unitNameKey;
    }
}
