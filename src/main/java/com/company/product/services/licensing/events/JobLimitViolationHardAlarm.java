/*
 * Builds a non-dismissible, job-linked alarm for an operation that breaks a licensing limit,
 * naming which kind of licensed unit was exceeded. The constructor maps the unit type to two
 * message keys and resolves both through Lang right away. It passes the resulting strings, with
 * the sales email, into one shared description template. Every supported unit type uses the same
 * title and template; only the inserted unit name and the count-or-size wording differ.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.AllocationInfo;

/**
 * Event for operation violates some of the licensing limits (VM limit, socket limit).
 */
@EventObject(uuid = "8A9E9EB539D4F4CD0139D4FF5B6D0002", id = "lic2",
        dismissible = false, unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class JobLimitViolationHardAlarm extends AbstractJobEvent {

    public JobLimitViolationHardAlarm(final AllocationInfo.UNIT_TYPE unitType, final Job job, final String salesEmail) {
        setJobInfo(EventJobInfo.create(job.getId()));

        setL7Title("notification.lic2.title");

        String unitNameKey;
        // Default wording for count-based units; only TOTAL_NAS_SIZE replaces it, with text.10.
        String numberOrSize = "notification.lic2.text.9";
        switch (unitType) {
            case VM: {
                unitNameKey = "notification.lic2.text.2";
                break;
            }
            case VM_FOR_RTR: {
                unitNameKey = "notification.lic2.text.2.rtr";
                break;
            }
            case SOCKET: {
                unitNameKey = "notification.lic2.text.1";
                break;
            }
            case SOCKET_FOR_RTR: {
                unitNameKey = "notification.lic2.text.1.rtr";
                break;
            }
            case EC2_INSTANCES: {
                unitNameKey = "notification.lic2.text.3";
                break;
            }
            // PHYSICAL_SERVERS falls through, so both physical unit types share one unit name key.
            case PHYSICAL_SERVERS:
            case PHYSICAL_WORKSTATIONS: {
                unitNameKey = "notification.lic2.text.4";
                break;
            }
            case WORKLOAD: {
                unitNameKey = "notification.lic2.text.5";
                break;
            }
            case WORKLOAD_FOR_RTR: {
                unitNameKey = "notification.lic2.text.5.rtr";
                break;
            }
            case OFFICE365_USERS: {
                unitNameKey = "notification.lic2.text.6";
                break;
            }
            case ORACLE_DATABASES: {
                unitNameKey = "notification.lic2.text.7";
                break;
            }
            case TOTAL_NAS_SIZE: {
                unitNameKey = "notification.lic2.text.8";
                numberOrSize = "notification.lic2.text.10";
                break;
            }
            // Any unit type not listed here fails construction before a description is set. A null
            // unitType throws NullPointerException at the switch itself.
            default: {
                throw new FeatureNotSupportedException("unit type not supported: " + unitType);
            }
        }

        // Keys are resolved to text now, so the description receives plain strings rather than
        // keys. Example: SOCKET yields the texts of text.1 and text.9; TOTAL_NAS_SIZE yields
        // text.8 and text.10.
        final String unitName = Lang.get(unitNameKey);
        final String unitNumberOrSize = Lang.get(numberOrSize);
        // Argument order (unit name, sales email, count-or-size wording) must match the
        // placeholders of notification.lic2.text.
        setL7Description("notification.lic2.text", unitName, salesEmail, unitNumberOrSize);
    }

}
