/*
 * Reports a bulk destination change through two factories: success sets only the flag, and failed
 * also stores the given list.
 */
package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ChangeBulkJobsDestinationResponseDto {

    private boolean success;
    /**
     * Vids of the jobs whose destination could not be changed.
     */
    private List<String> failedJobVids;

    /**
     * failedJobVids stays null here, so readers of a success get null, not an empty list.
     */
    public static ChangeBulkJobsDestinationResponseDto success() {
        return new ChangeBulkJobsDestinationResponseDto().setSuccess(true);
    }

    /**
     * The list is stored as passed through the setter, so a null or empty list still yields
     * success false.
     */
    public static ChangeBulkJobsDestinationResponseDto failed(List<String> failedJobVids) {
        return new ChangeBulkJobsDestinationResponseDto().setSuccess(false).setFailedJobVids(failedJobVids);
    }
}
