/*
 * Carries the two lists of action-level run strategies, those run in the main phase and those run
 * in the post phase, as plain holders with no logic of their own.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;

import java.util.Collections;
import java.util.List;

public class GetSiteRecoveryActionActionsResponse {

    /**
     * Shared instance with two empty lists; Collections.emptyList is immutable, so callers cannot
     * add actions to it.
     */
    public static final GetSiteRecoveryActionActionsResponse EMPTY =
            new GetSiteRecoveryActionActionsResponse(Collections.emptyList(), Collections.emptyList());

    private List<? extends SupportsMainSiteRecoveryActionRun> mainRunActions;
    private List<? extends SupportsPostSiteRecoveryActionRun> postRunActions;

    /**
     * The lists are stored as passed, not copied, and nothing here checks them for null.
     */
    public GetSiteRecoveryActionActionsResponse(List<? extends SupportsMainSiteRecoveryActionRun> mainRunActions,
                                                List<? extends SupportsPostSiteRecoveryActionRun> postRunActions) {
        this.mainRunActions = mainRunActions;
        this.postRunActions = postRunActions;
    }

    public List<? extends SupportsMainSiteRecoveryActionRun> getMainRunActions() {
        return mainRunActions;
    }

    public List<? extends SupportsPostSiteRecoveryActionRun> getPostRunActions() {
        return postRunActions;
    }
}
