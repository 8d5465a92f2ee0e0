/*
 * Combines per-action progress into one overall value on a 0 to CommonConstants.PROGRESS_10000
 * scale. Callers push each action's latest logged progress through report, and a periodic caller
 * drives update, which moves each action's displayed value a step toward its logged value and
 * averages the displayed values into progress. Both hold LOCK, so the HashMap and its holders are
 * touched by one thread at a time, while getProgress reads the volatile result without locking.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.progress;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ProgressCalculator {
   private final Object LOCK = new Object();

   private Map<Long, ProgressHolder> progressHolderMap;
   private volatile int progress;

   public ProgressCalculator(Collection<SiteRecoveryAction> siteRecoveryActions) {
      this.progressHolderMap = new HashMap<Long, ProgressHolder>(siteRecoveryActions.size());
      for (SiteRecoveryAction siteRecoveryAction : siteRecoveryActions) {
         progressHolderMap.put(siteRecoveryAction.getId(), new ProgressHolder());
      }
      this.progress = 0;
   }

   /**
    * actionId must be one of the ids given to the constructor, or get returns null and the next
    * line throws NullPointerException. A value below the displayed one, or exactly PROGRESS_10000,
    * sets current and base to it at once instead of waiting for update.
    */
   public void report(Long actionId, int loggedProgress) {
      synchronized (LOCK) {
         ProgressHolder progressInfo = progressHolderMap.get(actionId);
         progressInfo.setLoggedProgress(loggedProgress);
         if (progressInfo.getCurrentProgress() > loggedProgress) {
            progressInfo.setCurrentProgress(loggedProgress).setBaseLoggedProgress(loggedProgress);
         } else if (loggedProgress == CommonConstants.PROGRESS_10000) {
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
         ProgressHolder progressHolder;
         for (Long actionId : progressHolderMap.keySet()) {
            progressHolder = progressHolderMap.get(actionId);
            // Each action adds its own truncated 1/n share, so the sum can fall short of the mean:
            // three actions at 10000 add 3333 each, 9999 in total.
            tempProgress = tempProgress + (int) (((float) 1 / (float) progressHolderMap.size()) * progressHolder.getCurrentProgress());
         }
         
         if (tempProgress > CommonConstants.PROGRESS_10000) {
            tempProgress = CommonConstants.PROGRESS_10000;
         }

         progress = tempProgress;
      }
   }
   
   private void advance(ProgressHolder holder, int updateRate) {
      if (holder.getLoggedProgress() == 0 || holder.getLoggedProgress() == CommonConstants.PROGRESS_10000) {
         //Do nothing
      } else {
         if (holder.getBaseLoggedProgress() != holder.getLoggedProgress()) {
            // Spreads the gap over 80000 / updateRate calls: updateRate 1000 gives 80 steps, so a
            // logged 2000 reached from 0 gives delta 25. updateRate must be between 1 and 80000,
            // or this divides by zero. The delta comes from the current value, but current then
            // restarts from the previous logged value.
            int newDelta = (holder.getLoggedProgress() - holder.getCurrentProgress()) / (80000 / updateRate);
            holder.setDelta(newDelta).setCurrentProgress(holder.getBaseLoggedProgress()).setBaseLoggedProgress(holder.getLoggedProgress());
         } else {
            // A step that would pass the logged value is skipped, so stepping never overtakes
            // logged.
            if (holder.getCurrentProgress() + holder.getDelta() > holder.getLoggedProgress()) {
               //Do nothing
            } else {
               holder.setCurrentProgress(holder.getCurrentProgress() + holder.getDelta());
            }
         }
      }
   }

   public int getProgress() {
      return progress;
   }
}
