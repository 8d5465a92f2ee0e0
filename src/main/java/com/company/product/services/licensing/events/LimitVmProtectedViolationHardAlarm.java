/*
 * Raises the lic66 alarm, whose description carries links to every given job joined into one
 * string; the title takes no arguments.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.job.management.core.model.Job;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

// Alert for limiting protected VMs
@EventObject(uuid = "8A9E9EF63EB1C326013EB2CD2B2C0002",
        id = "lic66",
        dismissible = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LimitVmProtectedViolationHardAlarm extends AbstractEvent {

    private String name;

    public LimitVmProtectedViolationHardAlarm(Collection<Job> jobs) {
        super();
        // Sized to the job count; a null collection throws NullPointerException here, and an empty
        // one yields an empty link string for the description.
        List<String> jobLinkList = new ArrayList<>(jobs.size());
        for(Job j : jobs) {
            jobLinkList.add(toItemLink(j));
        }
        // Uses the same comma-and-space separator as LimitViolationHardAlarm, so both alarms
        // render job lists alike.
        String jobLinks = StringUtils.join(jobLinkList, ", ");
        setL7Title("notification.lic66.title");
        setL7Description("notification.lic66.text", jobLinks);
    }
}
