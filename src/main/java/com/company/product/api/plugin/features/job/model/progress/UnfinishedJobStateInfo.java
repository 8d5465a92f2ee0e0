/*
 * A running report that adds a boxed progress value to the transfer totals. For example, 2550
 * means 25.5%.
 */
package com.company.product.api.plugin.features.job.model.progress;

public interface UnfinishedJobStateInfo extends DataTransferInfo {

    /**
     * In hundredths of a percent: 10000 is 100%.
     */
    Integer getProgress();
}
