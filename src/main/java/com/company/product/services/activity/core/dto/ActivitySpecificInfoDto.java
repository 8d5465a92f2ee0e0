/*
 * Carries type-specific details about one activity: progress, run type, type name, an identifier
 * string and the number of items processed. ActivityService returns it from the integration
 * registered for the activity's type. Setters return the same instance for chaining.
 */
package com.company.product.services.activity.core.dto;

public class ActivitySpecificInfoDto {

    private int progress;
    /**
     * Held as Object because the run type's class is left to each integration.
     */
    private Object specificActivityRunType;
    private String specificType;
    private String specificUuid;
    /**
     * A long count, so large item totals fit where an int would overflow.
     */
    private long processedItem;

    public int getProgress() {
        return progress;
    }

    public ActivitySpecificInfoDto setProgress(int progress) {
        this.progress = progress;
        return this;
    }

    public Object getSpecificActivityRunType() {
        return specificActivityRunType;
    }

    public ActivitySpecificInfoDto setSpecificActivityRunType(Object specificActivityRunType) {
        this.specificActivityRunType = specificActivityRunType;
        return this;
    }

    public String getSpecificType() {
        return specificType;
    }

    public ActivitySpecificInfoDto setSpecificType(String specificType) {
        this.specificType = specificType;
        return this;
    }

    public long getProcessedItem() {
        return processedItem;
    }

    public ActivitySpecificInfoDto setProcessedItem(long processedItem) {
        this.processedItem = processedItem;
        return this;
    }

    public String getSpecificUuid() {
        return this.specificUuid;
    }

    public ActivitySpecificInfoDto setSpecificUuid(String specificUuid) {
        this.specificUuid = specificUuid;
        return this;
    }

}
