/*
 * Holds the total workflow weight of an action item together with the weight of each main, cleanup
 * and post run action. It turns one action's weight into that action's share of the total
 * progress, in hundredths of a percent. The three getProgressSpan methods use the same formula and
 * differ only in which map they read.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.Map;

public class GetTotalWorkflowWeightResponse {

    /**
     * Sum supplied by the caller; the span methods use it as given and never add up the maps
     * themselves.
     */
    private int totalWeight;
    private Map<SupportsMainSiteRecoveryActionItemRun, Integer> mainRunActionWeight;
    private Map<SupportsCleanupSiteRecoveryActionItemRun, Integer> cleanupRunActionWeight;
    private Map<SupportsPostSiteRecoveryActionItemRun, Integer> postRunActionWeight;

    public GetTotalWorkflowWeightResponse(int totalWeight,
                                          Map<SupportsMainSiteRecoveryActionItemRun, Integer> mainRunActionWeight,
                                          Map<SupportsCleanupSiteRecoveryActionItemRun, Integer> cleanupRunActionWeight,
                                          Map<SupportsPostSiteRecoveryActionItemRun, Integer> postRunActionWeight) {
        this.totalWeight = totalWeight;
        this.mainRunActionWeight = mainRunActionWeight;
        this.cleanupRunActionWeight = cleanupRunActionWeight;
        this.postRunActionWeight = postRunActionWeight;
    }

    public int getProgressSpanMainRun(SupportsMainSiteRecoveryActionItemRun action) {
        // Weight times 10000 divided by the total, with integer truncation: weight 3 of total 12
        // gives 2500, and weight 1 of total 3 gives 3333. A zero total returns PROGRESS_10000
        // instead of dividing by zero.
        return totalWeight == 0 ? CommonConstants.PROGRESS_10000 : mainRunActionWeight.get(action) * 100 * 100 / totalWeight;
    }

    public int getProgressSpanCleanupRun(SupportsCleanupSiteRecoveryActionItemRun action) {
        // An action missing from the map yields a null Integer, and unboxing it throws
        // NullPointerException.
        return totalWeight == 0 ? CommonConstants.PROGRESS_10000 : cleanupRunActionWeight.get(action) * 100 * 100 / totalWeight;
    }

    public int getProgressSpanPostRun(SupportsPostSiteRecoveryActionItemRun action) {
        return totalWeight == 0 ? CommonConstants.PROGRESS_10000 : postRunActionWeight.get(action) * 100 * 100 / totalWeight;
    }

    @Override
    public String toString() {
        return "GetTotalWorkflowWeightResponse{" +
                "\ntotalWeight=" + totalWeight +
                ",\n siteRecoveryMainRunActionWeight=" + new SerializationUtils.PrettyPrintingMap(mainRunActionWeight).toString() +
                ",\n siteRecoveryCleanupRunActionWeight=" + new SerializationUtils.PrettyPrintingMap(cleanupRunActionWeight).toString() +
                ",\n siteRecoveryPostRunActionWeight=" + new SerializationUtils.PrettyPrintingMap(postRunActionWeight).toString() +
                '}';
    }
}
