/*
 * Combines the progress of a job's RUN type execution steps into one overall value on the scale 0
 * to 10000. Steps report real progress through reportJobObjectProgress; a periodic caller then
 * invokes update, which moves each step's displayed progress toward its reported value in equal
 * increments and averages the steps into progress. All access to the holders goes through LOCK,
 * and progress is volatile so getProgress can be read without it.
 */
package com.company.product.services.job.run.processing.action.job.runExecutionSteps.progress;

import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ProgressCalculator {

    private final Object LOCK = new Object();
    private volatile int progress;
    private Map<Long, ProgressHolder> progressHolderMap;

    public ProgressCalculator(Collection<ExecutionStepMetadata> executionStepMetadataList) {
        progressHolderMap = new HashMap<>(executionStepMetadataList.size());
        for (ExecutionStepMetadata metadata : executionStepMetadataList) {
            // Only RUN type steps get a holder; other steps never count toward progress.
            if (metadata.getRunType() == ExecutionStepMetadata.RUN_TYPE.RUN) {
                progressHolderMap.put(metadata.getExecutionStepId(), new ProgressHolder());
            }
        }
        this.progress = 0;
    }

    /**
     * stepId must be one of the RUN step ids given to the constructor. A report below what is
     * shown snaps the display back to it, and a report of 10000 snaps to completion at once; other
     * values are only recorded and picked up by the next update.
     */
    public void reportJobObjectProgress(Long stepId, int loggedProgress) {
        synchronized (LOCK) {
            ProgressHolder progressInfo = progressHolderMap.get(stepId);
            progressInfo.setLoggedProgress(loggedProgress);
            if (progressInfo.getCurrentProgress() > loggedProgress) {
                progressInfo.setCurrentProgress(loggedProgress).setBaseLoggedProgress(loggedProgress);
            } else if (loggedProgress == 10000) {
                progressInfo.setBaseLoggedProgress(loggedProgress).setCurrentProgress(loggedProgress);
            }
        }
    }

    public void update(int updateRate) {
        synchronized (LOCK) {
            for (ProgressHolder holder : progressHolderMap.values()) {
                advance(holder, updateRate);
            }
            Integer tempProgress = 0;
            for (Long stepId: progressHolderMap.keySet()) {
                ProgressHolder progressHolder = progressHolderMap.get(stepId);
                // Steps weigh equally: two steps showing 10000 and 5000 give 0.5*10000 + 0.5*5000
                // = 7500, each term truncated to int separately.
                tempProgress += (int)((1F / progressHolderMap.size()) * progressHolder.getCurrentProgress());
            }

            if (tempProgress > 10000) {
                tempProgress = 10000;
            }
            this.progress = tempProgress;
        }
    }

    private void advance(ProgressHolder holder, int updateRate) {
        // if there is no progress, return
        if (holder.getLoggedProgress() == 0) {
            return;
        }
        // if logged completion, progress was already set when it was reported
        if (holder.getLoggedProgress() == 10000) {
            return;
        }
        // if logged progress has changed since the last update, recalculate delta
        if (holder.getBaseLoggedProgress() != holder.getLoggedProgress()) {
            // The gap is spread over 80000/updateRate updates: with updateRate 1000, current 1000
            // and logged 5000, delta is 4000/80 = 50; the display then restarts from the previous
            // logged value.
            int newDelta = (holder.getLoggedProgress() - holder.getCurrentProgress()) / (80000 / updateRate);
            holder.setDelta(newDelta).setCurrentProgress(holder.getBaseLoggedProgress()).
                    setBaseLoggedProgress(holder.getLoggedProgress());
            return;
        }
        // if the next progress bump is past the most recent logged progress, keep the progress where it is
        if (holder.getCurrentProgress() + holder.getDelta() > holder.getLoggedProgress()) {
            return;
        }
        // advance by delta
        holder.setCurrentProgress(holder.getCurrentProgress() + holder.getDelta());
    }

    public int getProgress() {
        return progress;
    }
}
