/*
 * Builds the lic6 hard limit-violation alarm for one unit type. It localizes the unit's name and a
 * count-or-size wording, joins item links for the affected jobs, and fills the description with
 * those plus the sales email. Its name comes from a static unit-type-to-event-name table built
 * once at class initialization, and the NameAware setter can later replace it.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.NameAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.AllocationInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@EventObject(uuid = "8A9E9EF63EB1C326013EB2CD2B2C0001",
        id = "lic6",
        dismissible = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LimitViolationHardAlarm extends AbstractEvent implements NameAware {

    // Set from LIC6_UNIT_TYPE_TO_EVENT_NAME in the constructor and replaceable through setName;
    // since the table has an entry for every UNIT_TYPE constant once the class is initialized, the
    // initial value is never null for a non-null unit type.
    private String name;

    public LimitViolationHardAlarm(Collection<Job> jobs, AllocationInfo.UNIT_TYPE unitType, String salesEmail) {
        super();
        // The table is a static field, so it is fully built before this line runs even though it
        // is declared below the constructor.
        name = LIC6_UNIT_TYPE_TO_EVENT_NAME.get(unitType);
        List<String> jobLinkList = new ArrayList<>(jobs.size());
        for (Job j : jobs) {
            jobLinkList.add(toItemLink(j));
        }
        // Two jobs give their two links separated by a comma and a space; an empty collection
        // gives an empty string.
        String jobLinks = StringUtils.join(jobLinkList, ", ");
        String unitNameKey;
        // Count-based wording by default; size-based units override it below
        String numberOrSize = "notification.lic6.text.9";
        // Picks the lic6 unit-name key; types without a case, including the three monitoring types
        // the name table knows, throw FeatureNotSupportedException, and a null unitType throws
        // NullPointerException. Only TOTAL_NAS_SIZE switches the wording key to
        // notification.lic6.text.10.
        switch (unitType) {
            case WORKLOAD:
                unitNameKey = "notification.lic6.text.5";
                break;
            case VM:
                unitNameKey = "notification.lic6.text.2";
                break;
            case SOCKET:
                unitNameKey = "notification.lic6.text.1";
                break;
            case EC2_INSTANCES:
                unitNameKey = "notification.lic6.text.3";
                break;
            case PHYSICAL_SERVERS:
                unitNameKey = "notification.lic6.text.4";
                break;
            case PHYSICAL_WORKSTATIONS:
                unitNameKey = "notification.lic6.text.4";
                break;
            case OFFICE365_USERS:
                unitNameKey = "notification.lic6.text.6";
                break;
            case ORACLE_DATABASES:
                unitNameKey = "notification.lic6.text.7";
                break;
            case SOCKET_FOR_RTR:
                unitNameKey = "notification.lic6.text.1.rtr";
                break;
            case VM_FOR_RTR:
                unitNameKey = "notification.lic6.text.2.rtr";
                break;
            case WORKLOAD_FOR_RTR:
                unitNameKey = "notification.lic6.text.5.rtr";
                break;
            case TOTAL_NAS_SIZE:
                unitNameKey = "notification.lic6.text.8";
                numberOrSize = "notification.lic6.text.10";
                break;
            default:
                throw new FeatureNotSupportedException("unit type not supported: " + unitType);
        }

        // Both keys are localized here and passed on as plain strings.
        String unitName = Lang.get(unitNameKey);
        String unitNumberOrSize = Lang.get(numberOrSize);
        setL7Title("notification.lic6.title");
        // Argument order is unit name, joined job links, sales email, then the count-or-size
        // wording.
        setL7Description("notification.lic6.text", unitName, jobLinks, salesEmail, unitNumberOrSize);
    }

    // Replaces the name chosen in the constructor; nothing checks the new value against the unit
    // type.
    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    // Built once when the class initializes and shared by every instance; any UNIT_TYPE constant
    // without a case in createMapping makes class initialization fail with an exception, so a new
    // enum constant needs a case there.
    public static final Map<AllocationInfo.UNIT_TYPE, String> LIC6_UNIT_TYPE_TO_EVENT_NAME = createMapping();

    // Walks every UNIT_TYPE value and records its event name, so the map ends with one entry per
    // enum constant; for example, VM maps to VM_VIOLATION_HARD_ALARM.
    private static Map<AllocationInfo.UNIT_TYPE, String> createMapping() {
        Map<AllocationInfo.UNIT_TYPE, String> result = new HashMap<>();
        for (AllocationInfo.UNIT_TYPE unitType : AllocationInfo.UNIT_TYPE.values()) {
            String eventName;
            switch (unitType) {
                case PHYSICAL_SERVERS:
                    eventName = "PHYSICAL_SERVER_VIOLATION_HARD_ALARM";
                    break;
                case PHYSICAL_WORKSTATIONS:
                    eventName = "PHYSICAL_SERVER_VIOLATION_HARD_ALARM";
                    break;
                case SOCKET:
                    eventName = "SOCKET_VIOLATION_HARD_ALARM";
                    break;
                case SOCKET_FOR_RTR:
                    eventName = "SOCKET_FOR_RTR_VIOLATION_HARD_ALARM";
                    break;
                case VM:
                    eventName = "VM_VIOLATION_HARD_ALARM";
                    break;
                case VM_FOR_RTR:
                    eventName = "VM_FOR_RTR_VIOLATION_HARD_ALARM";
                    break;
                case WORKLOAD:
                    eventName = "WORKLOAD_VIOLATION_HARD_ALARM";
                    break;
                case WORKLOAD_FOR_RTR:
                    eventName = "WORKLOAD_FOR_RTR_VIOLATION_HARD_ALARM";
                    break;
                case EC2_INSTANCES:
                    eventName = "EC_2_VIOLATION_HARD_ALARM";
                    break;
                case OFFICE365_USERS:
                    eventName = "OFFICE365_EXCHANGE_MAILBOXES_VIOLATION_HARD_ALARM";
                    break;
                case ORACLE_DATABASES:
                    eventName = "ORACLE_DATABASES_VIOLATION_HARD_ALARM";
                    break;
                case TOTAL_NAS_SIZE:
                    eventName = "TOTAL_NAS_SIZE_VIOLATION_HARD_ALARM";
                    break;
                case SOCKET_FOR_MONITORING:
                    eventName = "SOCKET_FOR_MONITORING_VIOLATION_HARD_ALARM";
                    break;
                case WORKLOAD_FOR_MONITORING:
                    eventName = "WORKLOAD_FOR_MONITORING_VIOLATION_HARD_ALARM";
                    break;
                case VM_FOR_MONITORING:
                    eventName = "VM_FOR_MONITORING_VIOLATION_HARD_ALARM";
                    break;
                default:
                    throw new FeatureNotSupportedException("Unit type not supported: " + unitType);
            }
            result.put(unitType, eventName);
        }
        return result;

    }

}
