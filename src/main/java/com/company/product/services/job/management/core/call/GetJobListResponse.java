/*
 * Carries one page of job summaries together with the count of all matching jobs, so a caller can
 * show the page and work out how many pages exist; both fields are final, and the list is stored
 * as passed in, not copied.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.api.services.job.summary.dto.JobBasicInfoDto;

import java.util.List;

/**
 * One page of the job list, with the number of jobs that match the request in total.
 */
public class GetJobListResponse {

    private final int total;
    private final List<JobBasicInfoDto> data;

    public GetJobListResponse(int total, List<JobBasicInfoDto> data) {
        this.total = total;
        this.data = data;
    }

    public int getTotal() {
        return total;
    }

    public List<JobBasicInfoDto> getData() {
        return data;
    }
}
