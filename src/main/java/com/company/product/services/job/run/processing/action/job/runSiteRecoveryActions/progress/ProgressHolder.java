/*
 * Mutable progress state for one action, kept by ProgressCalculator; setters return this so calls
 * can be chained, and there is no locking here because ProgressCalculator touches it only under
 * its own lock.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.progress;

public class ProgressHolder {
   private int loggedProgress;
   /**
    * Logged value the current delta was computed for; when it differs from loggedProgress, the
    * next advance computes a new delta.
    */
   private int baseLoggedProgress;
   private int currentProgress;
   /**
    * Amount added to currentProgress on each advance; 0 until the first advance sees a new logged
    * value.
    */
   private int delta;

   public ProgressHolder() {
      this.loggedProgress = 0;
      this.baseLoggedProgress = 0;
      this.currentProgress = 0;
      this.delta = 0;
   }

   public int getLoggedProgress() {
      return loggedProgress;
   }

   public ProgressHolder setLoggedProgress(int loggedProgress) {
      this.loggedProgress = loggedProgress;
      return this;
   }

   public int getBaseLoggedProgress() {
      return baseLoggedProgress;
   }

   public ProgressHolder setBaseLoggedProgress(int baseLoggedProgress) {
      this.baseLoggedProgress = baseLoggedProgress;
      return this;
   }

   public int getCurrentProgress() {
      return currentProgress;
   }

   public ProgressHolder setCurrentProgress(int currentProgress) {
      this.currentProgress = currentProgress;
      return this;
   }

   public int getDelta() {
      return delta;
   }

   public ProgressHolder setDelta(int delta) {
      this.delta = delta;
      return this;
   }
   
   @Override
   public String toString() {
      return "ProgressHolder{" +
         "loggedProgress=" + loggedProgress +
         ", baseLoggedProgress=" + baseLoggedProgress +
         ", currentProgress=" + currentProgress +
         ", delta=" + delta +
         '}';
   }
}
