/*
 * Background thread that, every updateInterval milliseconds, runs a ProgressCalculator update as
 * the given account and reports the resulting overall progress to a listener. It loops until
 * interrupted; any other exception ends the thread wrapped in a RuntimeException.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.progress;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.progress.ProgressListener;

public class ProgressUpdater extends Thread {
   private ProgressCalculator progressCalculator;
   private ProgressListener progressListener;
   private int updateInterval;
   
   private RunAsService runAsService;
   private BasicAccountInfo accountInfo;

   public ProgressUpdater(ProgressCalculator progressCalculator, ProgressListener progressListener, int updateInterval, RunAsService runAsService, BasicAccountInfo accountInfo) {
      this.progressCalculator = progressCalculator;
      this.progressListener = progressListener;
      this.updateInterval = updateInterval;
      this.runAsService = runAsService;
      this.accountInfo = accountInfo;
   }
   
   @Override
   public void run() {
      try {
         while (true) {
            // Sleeping comes first, so the first report appears one interval after start, and an
            // interrupt here ends the loop quietly. The same interval is passed as the update
            // rate, so a shorter interval gives smaller steps per call.
            Thread.sleep(updateInterval);
            runAsService.runAsNoException(() -> {
               progressCalculator.update(updateInterval);
               progressListener.report(progressCalculator.getProgress());
            }, accountInfo);
         }
      } catch (InterruptedException ie) {
         //Interrupt called from outside
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }
   
   public void setUpdateInterval(int updateInterval) {
      this.updateInterval = updateInterval;
   }
}
