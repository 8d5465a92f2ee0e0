/*
 * Pairs the job-level actions for the main run with those for the post run. Both lists are set
 * only by the constructor, since the class has no setters.
 */
package com.company.product.services.job.run.processing.call;

import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import java.util.List;

public class GetJobActionsResponse {

    /**
     * The wildcard types accept a list of any subtype, and the getters return the same list
     * references that were passed in.
     */
    private List<? extends SupportsMainRun> mainRunActions;
    private List<? extends SupportsPostRun> postRunActions;

    public GetJobActionsResponse(List<? extends SupportsMainRun> mainRunActions, List<? extends SupportsPostRun> postRunActions) {
        this.mainRunActions = mainRunActions;
        this.postRunActions = postRunActions;
    }

    public List<? extends SupportsMainRun> getMainRunActions() {
        return mainRunActions;
    }

    public List<? extends SupportsPostRun> getPostRunActions() {
        return postRunActions;
    }
}
