/*
 * Holds the relative weights of a workflow's main, cleanup and post run actions and turns each
 * action's weight into its share of overall progress. Shares use the scale 0 to 10000, where 10000
 * is the whole run, so a share is weight times 10000 divided by the total weight, with integer
 * truncation.
 */
package com.company.product.services.job.run.processing.action.job.runExecutionSteps.call;

import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.Map;

public class GetTotalWorkflowWeightResponse {

    private int totalWeight;
    private Map<SupportsMainJoRun, Integer> mainRunActionWeight;
    private Map<SupportsCleanupJoRun, Integer> cleanupRunActionWeight;
    private Map<SupportsPostJoRun, Integer> postRunActionWeight;

    public GetTotalWorkflowWeightResponse(int totalWeight,
                                          Map<SupportsMainJoRun, Integer> mainRunActionWeight,
                                          Map<SupportsCleanupJoRun, Integer> cleanupRunActionWeight,
                                          Map<SupportsPostJoRun, Integer> postRunActionWeight) {
        this.totalWeight = totalWeight;
        this.mainRunActionWeight = mainRunActionWeight;
        this.cleanupRunActionWeight = cleanupRunActionWeight;
        this.postRunActionWeight = postRunActionWeight;
    }

    public int getProgressSpanMainRun(SupportsMainJoRun jobAction) {
        // Example: weight 3 of total 12 gives 3*100*100/12 = 2500, a quarter of the run. With
        // total weight 0 every action gets the full 10000. The action must be a key of the map,
        // since its weight is unboxed from the lookup.
        return totalWeight == 0 ? 10000 : mainRunActionWeight.get(jobAction) * 100 * 100 / totalWeight;
    }

    public int getProgressSpanCleanupRun(SupportsCleanupJoRun jobAction) {
        return totalWeight == 0 ? 10000 : cleanupRunActionWeight.get(jobAction) * 100 * 100 / totalWeight;
    }

    public int getProgressSpanPostRun(SupportsPostJoRun jobAction) {
        return totalWeight == 0 ? 10000 : postRunActionWeight.get(jobAction) * 100 * 100 / totalWeight;
    }

    @Override
    public String toString() {
        // Prints each map through PrettyPrintingMap on its own line for logging.
        return "GetTotalWorkflowWeightResponse{\ntotalWeight=" + totalWeight +
                ",\n mainRunActionWeight=" +
                new SerializationUtils.PrettyPrintingMap(mainRunActionWeight).toString() +
                ",\n cleanupRunActionWeight=" +
                new SerializationUtils.PrettyPrintingMap(cleanupRunActionWeight).toString() +
                ",\n postRunActionWeight=" +
                new SerializationUtils.PrettyPrintingMap(postRunActionWeight).toString() +
                '}';
    }

}
