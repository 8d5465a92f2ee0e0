/*
 * Wraps a list of JobExecutionInfo rows, the type getLatestExecutionStatus builds. The list is
 * stored exactly as given, both by the constructor and by the chaining setter.
 */
package com.company.product.services.job.jobExecution.call;

import com.company.product.services.job.jobExecution.dto.JobExecutionInfo;

import java.util.List;

public class GetJobExecutionStatisticResponse {
    private List<JobExecutionInfo> executionInfo;

    public List<JobExecutionInfo> getExecutionInfo() {
        return executionInfo;
    }

    public GetJobExecutionStatisticResponse setExecutionInfo(List<JobExecutionInfo> executionInfo) {
        this.executionInfo = executionInfo;
        return this;
    }

    public GetJobExecutionStatisticResponse(List<JobExecutionInfo> executionInfo) {
        this.executionInfo = executionInfo;
    }
}
