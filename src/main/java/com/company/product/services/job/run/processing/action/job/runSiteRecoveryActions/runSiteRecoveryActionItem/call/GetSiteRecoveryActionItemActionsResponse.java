/*
 * Item-level counterpart of the action-level response: it holds the main-run and post-run
 * strategies that apply to a single site recovery action item.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;

import java.util.Collections;
import java.util.List;

public class GetSiteRecoveryActionItemActionsResponse {

    /**
     * Reused wherever an item has no actions; both lists are immutable empty lists, so adding to
     * them throws UnsupportedOperationException.
     */
    public static final GetSiteRecoveryActionItemActionsResponse EMPTY =
            new GetSiteRecoveryActionItemActionsResponse(Collections.emptyList(), Collections.emptyList());

    private List<? extends SupportsMainSiteRecoveryActionItemRun> mainRunActions;
    private List<? extends SupportsPostSiteRecoveryActionItemRun> postRunActions;

    /**
     * Keeps the caller's list references directly, so later changes to those lists show through
     * the getters.
     */
    public GetSiteRecoveryActionItemActionsResponse(List<? extends SupportsMainSiteRecoveryActionItemRun> mainRunActions,
                                                    List<? extends SupportsPostSiteRecoveryActionItemRun> postRunActions) {
        this.mainRunActions = mainRunActions;
        this.postRunActions = postRunActions;
    }

    public List<? extends SupportsMainSiteRecoveryActionItemRun> getMainRunActions() {
        return mainRunActions;
    }

    public List<? extends SupportsPostSiteRecoveryActionItemRun> getPostRunActions() {
        return postRunActions;
    }
}
