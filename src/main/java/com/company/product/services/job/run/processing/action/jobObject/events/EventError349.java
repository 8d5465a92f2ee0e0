/*
 * Builds a job event about a cancelled scan. Its title names a backup, and its description gives
 * the cancel reason, a logical path and the scan log link constant. As in the other scan events,
 * the scan log is attached as UTF-8 bytes through CustomInfoAware, and a null job only means that
 * no job info is recorded.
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

@EventObject(uuid = "9A5B884BC13C4FEB9753DB38EF70A47D",
             id = "error349",
             supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError349 extends AbstractJobEvent implements CustomInfoAware {

    // Holds the scan log serialized to text and encoded as UTF-8; the constructor fills it, and
    // setCustomInfo can replace it.
    private byte[] customInfo;

    public EventError349(final Job job,
            final String backupName, final String reasonCanceled, final String logicalPath, final ScanDiskResponse.ScanLog scanLog) {

        // With a null job, the event is still fully described but carries no job info.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }

        setL7Title("notification.error349.title", backupName);
        // Placeholder order is reasonCanceled, logicalPath, then the fixed scan log link; both
        // strings are used as passed.
        setL7Description("notification.error349.text", reasonCanceled, logicalPath, ScanServerServiceConstants.LINK_SCAN_LOG);

        // The serialized scan log is stored as bytes so CustomInfoAware consumers can read it back
        // through getCustomInfo.
        setCustomInfo(RenderingUtils.serialize(scanLog).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] getCustomInfo() {
        // Hands out the same array that was stored, without copying it.
        return customInfo;

    }

    @Override
    public void setCustomInfo(final byte[] customInfo) {
        this.customInfo = customInfo;
    }
}
