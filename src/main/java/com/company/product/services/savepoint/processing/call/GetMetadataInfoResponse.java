/*
 * Immutable result of reading job information from savepoint metadata: the job name, the job UUID
 * and a template flag, all fixed in the constructor.
 */
package com.company.product.services.savepoint.processing.call;

public class GetMetadataInfoResponse {

    /**
     * Shared empty result with empty strings and false, returned by the default integration
     * instead of null.
     */
    public static final GetMetadataInfoResponse EMPTY = new GetMetadataInfoResponse("", "", false);
    private final String jobName;
    private final String jobUuid;
    private final boolean isTemplate;

    public String getJobName() {
        return jobName;
    }

    public String getJobUuid() {
        return jobUuid;
    }

    public boolean isTemplate() {
        return isTemplate;
    }

    public GetMetadataInfoResponse(String jobName, String jobUuid, boolean isTemplate) {
        this.jobName = jobName;
        this.jobUuid = jobUuid;
        this.isTemplate = isTemplate;
    }
}
