/*
 * Holds the job data to save along with its hypervisor type and two flags, set through chained
 * setters that each return the same instance. A new request starts enabled and not marked as
 * cloned, so callers only need to set these flags to change them.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.constants.CommonConstants;

public class SaveJobRequest {
    private JobDto dto;
    private CommonConstants.HvType hvType;
    private boolean enabled = true;
    private boolean wasCloned = false;

    public JobDto getDto() {
        return dto;
    }

    public SaveJobRequest setDto(JobDto dto) {
        this.dto = dto;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public SaveJobRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public SaveJobRequest setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isWasCloned() {
        return wasCloned;
    }

    public SaveJobRequest setWasCloned(boolean wasCloned) {
        this.wasCloned = wasCloned;
        return this;
    }
}
