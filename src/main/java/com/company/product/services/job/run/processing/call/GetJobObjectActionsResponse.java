/*
 * Describes the actions to run for one job object in its main and post runs, plus the activity and
 * action result to use by default. Both lists come from the constructor. The defaults start as
 * ACTIVITY.NONE and ACTION_RESULT.SKIPPED and can be replaced through chaining setters.
 */
package com.company.product.services.job.run.processing.call;

import com.company.product.services.event.EventConstants.ACTIVITY;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy.ACTION_RESULT;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;

import java.util.Collections;
import java.util.List;

public class GetJobObjectActionsResponse {

    /**
     * A single shared instance holding two empty immutable lists from Collections.emptyList.
     * Because the defaults have setters, calling them on EMPTY changes the object that every user
     * of EMPTY sees.
     */
    public static final GetJobObjectActionsResponse EMPTY = new GetJobObjectActionsResponse(Collections.emptyList(), Collections.emptyList());

    private List<SupportsMainJoRun> mainRunActions;
    private List<SupportsPostJoRun> postRunActions;

    private ACTIVITY defaultActivity = ACTIVITY.NONE;
    private ACTION_RESULT defaultActionResult = ACTION_RESULT.SKIPPED;

    public GetJobObjectActionsResponse(List<SupportsMainJoRun> mainRunActions, List<SupportsPostJoRun> postRunActions) {
        this.mainRunActions = mainRunActions;
        this.postRunActions = postRunActions;
    }

    public GetJobObjectActionsResponse setDefaultActivity(ACTIVITY defaultActivity) {
        this.defaultActivity = defaultActivity;
        return this;
    }

    public ACTIVITY getDefaultActivity() {
        return defaultActivity;
    }

    public List<SupportsMainJoRun> getMainRunActions() {
        return mainRunActions;
    }

    public List<SupportsPostJoRun> getPostRunActions() {
        return postRunActions;
    }

    /**
     * Returns this, so both defaults can be set in one chain after the constructor.
     */
    public GetJobObjectActionsResponse setDefaultActionResult(ACTION_RESULT defaultActionResult) {
        this.defaultActionResult = defaultActionResult;
        return this;
    }

    public ACTION_RESULT getDefaultActionResult() {
        return defaultActionResult;
    }
}
