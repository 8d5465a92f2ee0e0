/*
 * Builds a job event for a failed scan of a single disk. The title names the disk, and the
 * description combines the short error, a further short description and the scan-log link
 * constant. The scan log is stored as UTF-8 serialized bytes and exposed as custom info.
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

@EventObject(uuid = "5B3839DEC13C4F37939CF97312B5BE1A", id = "error367", supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError367 extends AbstractJobEvent implements CustomInfoAware {

    private byte[] customInfo;

    public EventError367(Job job, String diskName, String errorShort, String shortDescription, ScanDiskResponse.ScanLog log) {
        // The job may be null; only the job info is then skipped, and the rest of the event is
        // still filled in.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("notification.error367.title", diskName);
        setL7Description("notification.error367.text", errorShort, shortDescription, ScanServerServiceConstants.LINK_SCAN_LOG);
        // The log is serialized to text by the rendering utility and encoded explicitly as UTF-8,
        // so the stored bytes do not depend on the platform's default charset.
        setCustomInfo(RenderingUtils.serialize(log).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] getCustomInfo() {
        return customInfo;
    }

    @Override
    public void setCustomInfo(byte[] bytes) {
        customInfo = bytes;
    }
}
