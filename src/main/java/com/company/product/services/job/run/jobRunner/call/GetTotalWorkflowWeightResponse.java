/*
 * Carries a workflow's total weight and the weights of its main-run and post-run actions. It turns
 * an action's weight into that action's share of the progress range, counted in ten-thousandths.
 */
package com.company.product.services.job.run.jobRunner.call;

import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.Map;

public class GetTotalWorkflowWeightResponse {
    
    private int totalWeight;

    private Map<SupportsMainRun, Integer> mainRunActionWeight;
    
    private Map<SupportsPostRun, Integer> postRunActionWeight;

    public GetTotalWorkflowWeightResponse(int totalWeight, Map<SupportsMainRun, Integer> mainRunActionWeight, Map<SupportsPostRun, Integer> postRunActionWeight) {
        this.totalWeight = totalWeight;
        this.mainRunActionWeight = mainRunActionWeight;
        this.postRunActionWeight = postRunActionWeight;
    }
    
    public int getProgressSpanMainRun(SupportsMainRun jobAction) {
    	// Integer share of 10000: weight 3 of total 8 gives 3 * 100 * 100 / 8 = 3750, and a zero
    	// total gives the whole 10000. The action must be a key of the map, since unboxing a
    	// missing weight throws NullPointerException. The int product stays in range only for
    	// weights up to 214748.
    	return totalWeight == 0 ? 10000 : mainRunActionWeight.get(jobAction) * 100 * 100 / totalWeight; 
    }
    
    public int getProgressSpanPostRun(SupportsPostRun jobAction) {
    	return totalWeight == 0 ? 10000 : postRunActionWeight.get(jobAction) * 100 * 100 / totalWeight; 
    }
    
    @Override
    public String toString() {
        return "GetTotalWorkflowWeightResponse{"
                + "\ntotalWeight="
                + totalWeight
                + ",\n"
                + " mainRunActionWeight="
                + new SerializationUtils.PrettyPrintingMap(mainRunActionWeight).toString()
                + ",\n"
                + " postRunActionWeight="
                + new SerializationUtils.PrettyPrintingMap(postRunActionWeight).toString()
                + '}';
    }
}
