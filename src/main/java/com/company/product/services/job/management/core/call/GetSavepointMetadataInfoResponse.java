/*
 * Carries a savepoint's job name, job uuid and template flag, all final and fixed at construction.
 */
package com.company.product.services.job.management.core.call;

public class GetSavepointMetadataInfoResponse {
    /**
     * A single shared instance with empty strings and false; its fields are final and strings are
     * immutable, so it cannot be changed.
     */
    public static final GetSavepointMetadataInfoResponse EMPTY = new GetSavepointMetadataInfoResponse("", "", false);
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

    public GetSavepointMetadataInfoResponse(String jobName, String jobUuid, boolean isTemplate) {

        this.jobName = jobName;
        this.jobUuid = jobUuid;
        this.isTemplate = isTemplate;
    }
}
