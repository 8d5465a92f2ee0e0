/*
 * Builds a job event for a scan whose title names a backup and whose description carries the scan
 * log link constant. The scan log itself is attached as UTF-8 bytes through the CustomInfoAware
 * getter and setter. The job is optional; when it is null, no job info is set.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.scanserver.ScanServerServiceConstants;
import com.company.product.services.scanserver.core.call.ScanDiskResponse;

import java.nio.charset.StandardCharsets;

@EventObject(uuid = "BA4D8E0414A64E6C9353E996A3A04F02",
             id = EventError348.ERROR_348,
             supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError348 extends AbstractJobEvent implements CustomInfoAware {

    // Public so the annotation's id and other code can use the same literal.
    public static final String ERROR_348 = "error348";

    // Holds the serialized scan log text as UTF-8 bytes; it is set once in the constructor and may
    // be replaced through setCustomInfo.
    private byte[] customInfo;

    public EventError348(final Job job,
            final String backupName, final ScanDiskResponse.ScanLog scanLog) {

        // Only this event family checks for a null job. Without one, the event still gets a title,
        // description and custom info, but no job info.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }

        setL7Title("notification.error348.title", backupName);
        setL7Description("notification.error348.text", ScanServerServiceConstants.LINK_SCAN_LOG);

        // The scan log is serialized to a string and encoded as UTF-8 so getCustomInfo returns a
        // byte array.
        setCustomInfo(RenderingUtils.serialize(scanLog).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] getCustomInfo() {
        return customInfo;

    }

    @Override
    public void setCustomInfo(final byte[] customInfo) {
        this.customInfo = customInfo;
    }
}
