/*
 * Builds a non-dismissible, job-linked alarm for an operation that exceeds a licensing limit,
 * naming the kind of unit and the time involved. A switch maps the unit type to a unit-name key
 * and a count-or-size key, and both are resolved through Lang immediately. The description then
 * also carries the time twice, as epoch milliseconds and as a formatted timestamp, plus the sales
 * email.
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
import com.company.product.utils.LocaleUtils;

import org.joda.time.DateTime;

/**
 * Event for operation exceeds some of the licensing limits (VM limit, socket limit).
 */
@EventObject(uuid = "8A9E9EB539D4F4CD0139D4FF16D80001", id = "lic3",
        dismissible = false, unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class JobLimitViolationSoftAlarm extends AbstractJobEvent {

    public JobLimitViolationSoftAlarm(final Job job, final DateTime when, final AllocationInfo.UNIT_TYPE unitType,
                                      final String salesEmail) {
        setJobInfo(EventJobInfo.create(job.getId()));

        setL7Title("notification.lic3.title");

        String unitNameKey;
        // Count wording by default; TOTAL_NAS_SIZE alone switches to the size wording text.10.
        String numberOrSize = "notification.lic3.text.9";
        switch (unitType) {
            case VM: {
                unitNameKey = "notification.lic3.text.2";
                break;
            }
            case VM_FOR_RTR: {
                unitNameKey = "notification.lic3.text.2.rtr";
                break;
            }
            case SOCKET: {
                unitNameKey = "notification.lic3.text.1";
                break;
            }
            case SOCKET_FOR_RTR: {
                unitNameKey = "notification.lic3.text.1.rtr";
                break;
            }
            case EC2_INSTANCES: {
                unitNameKey = "notification.lic3.text.3";
                break;
            }
            // PHYSICAL_SERVERS falls through, so both physical types share text.4.
            case PHYSICAL_SERVERS:
            case PHYSICAL_WORKSTATIONS: {
                unitNameKey = "notification.lic3.text.4";
                break;
            }
            case WORKLOAD: {
                unitNameKey = "notification.lic3.text.5";
                break;
            }
            case WORKLOAD_FOR_RTR: {
                unitNameKey = "notification.lic3.text.5.rtr";
                break;
            }
            case OFFICE365_USERS: {
                unitNameKey = "notification.lic3.text.6";
                break;
            }
            case ORACLE_DATABASES: {
                unitNameKey = "notification.lic3.text.7";
                break;
            }
            case TOTAL_NAS_SIZE: {
                unitNameKey = "notification.lic3.text.8";
                numberOrSize = "notification.lic3.text.10";
                break;
            }
            // Unlisted unit types throw FeatureNotSupportedException before any description is
            // set. A null unitType fails at the switch with NullPointerException.
            default: {
                throw new FeatureNotSupportedException("unit type not supported: " + unitType);
            }
        }

        // Example: VM_FOR_RTR resolves text.2.rtr and text.9, while TOTAL_NAS_SIZE resolves text.8
        // and text.10.
        final String unitName = Lang.get(unitNameKey);
        final String unitNumberOrSize = Lang.get(numberOrSize);
        // Five arguments, in this order: unit name, epoch milliseconds of when as a decimal
        // string, when in timestamp format 7, sales email, count-or-size wording. when must be
        // non-null.
        setL7Description("notification.lic3.text", unitName, String.valueOf(when.getMillis()),
                when.toString(LocaleUtils.getTimestampFormat7()), salesEmail, unitNumberOrSize);
    }

}
