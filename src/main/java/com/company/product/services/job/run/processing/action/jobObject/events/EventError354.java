/*
 * Builds a job event for a failed disk scan of a backup. The title names the backup, and the
 * description carries the short error text plus the scan-log link constant. The scan log itself is
 * serialized to UTF-8 bytes and kept as custom info, which the CustomInfoAware getter and setter
 * expose.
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

@EventObject(uuid = "7ABC4D0AD81041768CCC4FAE88806BA5", id = EventError354.ERROR_354, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError354 extends AbstractJobEvent implements CustomInfoAware {

    // The annotation's id refers to this constant, so the registered event id and the public
    // constant cannot differ.
    public static final String ERROR_354 = "error354";
    private byte[] customInfo;

    public EventError354(Job job, String backupName, String errorShort, ScanDiskResponse.ScanLog log) {
        // A null job is accepted; the event is then built without job info, while the title,
        // description and custom info are still set.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("notification.error354.title", backupName);
        setL7Description("notification.error354.text", errorShort, ScanServerServiceConstants.LINK_SCAN_LOG);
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
