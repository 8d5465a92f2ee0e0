package com.company.product.hypervisors.office365.job.run.action.jobObject.listener;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;

import java.nio.charset.StandardCharsets;

/**
 * Tells that a job run skipped items of Office 365. Its custom info is the name of the report file
 * in the skipped-items storage folder, which the skipped items report renders.
 */
@EventObject(uuid = "5E1B2C7A9D3F4E6B8A0C1D2E3F405162",
        id = "office365.job.skipped.items",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING
        })
public class Office365JobSkippedItemsEvent extends AbstractJobEvent implements CustomInfoAware {

    private byte[] customInfo;

    public Office365JobSkippedItemsEvent(Long jobId, String jobName, String reportFileName) {
        setL7Title("office365.event.job.skipped.items.title", jobName);
        setL7Description("office365.event.job.skipped.items.text", jobName);
        setJobInfo(EventJobInfo.create(jobId));
        setCustomInfo(reportFileName.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] getCustomInfo() {
        return customInfo;
    }

    @Override
    public void setCustomInfo(byte[] customInfo) {
        this.customInfo = customInfo;
    }
}
