/*
 * Shared base for site recovery actions: each handle method records the action execution's state
 * through the execution service and then builds the matching RunSiteRecoveryActionResponse, while
 * the item methods do the same for single action item executions. Progress flows from
 * ProgressListener callbacks to those services and to the request's progress calculator.
 * handleActionItemResults turns the stored item states into the action's outcome, and
 * notifyNoSourceObjects raises a warning alarm.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.progress.ProgressCalculator;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr20;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.call.ReportSiteRecoveryActionExecutionRequest;
import com.company.product.services.job.siteRecoveryActionExecution.call.ReportSiteRecoveryActionItemExecutionRequest;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractRunSiteRecoveryAction extends AbstractSiteRecoveryAction {

   @Autowired
   protected SiteRecoveryActionExecutionService siteRecoveryActionExecutionService;

   @Autowired
   protected SiteRecoveryActionItemExecutionService siteRecoveryActionItemExecutionService;

   @Autowired
   protected RunAsService runAsService;

   @Autowired
   protected EventRenderingService eventRenderingService;

   /**
    * Runs one action; the handle methods below store the execution's state before building the
    * response to return.
    */
   public abstract RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception;
   
   /**
    * Each handle method reports first; if that report throws, the exception propagates and no
    * response is built.
    */
   RunSiteRecoveryActionResponse handleFailedAction(RunSiteRecoveryActionRequest request, String reason) throws SiteRecoveryActionExecutionServiceException {
      reportFailed(request);
      return RunSiteRecoveryActionResponse.failed(reason);
   }

   RunSiteRecoveryActionResponse handleFailedAction(RunSiteRecoveryActionRequest request, Throwable t) throws SiteRecoveryActionExecutionServiceException {
      reportFailed(request);
      return RunSiteRecoveryActionResponse.failed(t);
   }

   /**
    * The three failed overloads differ only in what the failed response carries: a message, a
    * throwable or an event.
    */
   RunSiteRecoveryActionResponse handleFailedAction(RunSiteRecoveryActionRequest request, BasicEvent event) throws SiteRecoveryActionExecutionServiceException {
      reportFailed(request);
      return RunSiteRecoveryActionResponse.failed(event);
   }

   RunSiteRecoveryActionResponse handleStoppedAction(RunSiteRecoveryActionRequest request) throws SiteRecoveryActionExecutionServiceException {
      reportStopped(request);
      return RunSiteRecoveryActionResponse.stopped();
   }

   RunSiteRecoveryActionResponse handleSucceededAction(RunSiteRecoveryActionRequest request) throws SiteRecoveryActionExecutionServiceException {
      reportSucceeded(request);
      return RunSiteRecoveryActionResponse.succeeded();
   }

   /**
    * A jump, a finished recovery and a failed recovery all record this action as SUCCEEDED with
    * full progress; only the response carries the different outcome.
    */
   RunSiteRecoveryActionResponse handleJumpToSpecificAction(RunSiteRecoveryActionRequest request, String targetActionUuid) throws SiteRecoveryActionExecutionServiceException {
      reportSucceeded(request);
      return RunSiteRecoveryActionResponse.jumpToSpecificAction(targetActionUuid);
   }

   RunSiteRecoveryActionResponse handleFinishedSiteRecovery(RunSiteRecoveryActionRequest request) throws SiteRecoveryActionExecutionServiceException {
      reportSucceeded(request);
      return RunSiteRecoveryActionResponse.finishedSiteRecovery();
   }

   RunSiteRecoveryActionResponse handleFailedSiteRecovery(RunSiteRecoveryActionRequest request) throws SiteRecoveryActionExecutionServiceException {
      reportSucceeded(request);
      return RunSiteRecoveryActionResponse.failedSiteRecovery();
   }

   /**
    * Sends progress without a state change, which also feeds the request's progress calculator.
    */
   void reportProgress(RunSiteRecoveryActionRequest request, int progress) throws SiteRecoveryActionExecutionServiceException {
      report(request, progress, null);
   }

   /**
    * Stopped and failed pass no progress, so these reports tell the request's progress calculator
    * nothing.
    */
   private void reportStopped(RunSiteRecoveryActionRequest request) throws SiteRecoveryActionExecutionServiceException {
      report(request, null, SiteRecoveryActionExecution.STATE.STOPPED);
   }

   private void reportSucceeded(RunSiteRecoveryActionRequest request) throws SiteRecoveryActionExecutionServiceException {
      report(request, CommonConstants.PROGRESS_10000, SiteRecoveryActionExecution.STATE.SUCCEEDED);
   }

   private void reportFailed(RunSiteRecoveryActionRequest request) throws SiteRecoveryActionExecutionServiceException {
      report(request, null, SiteRecoveryActionExecution.STATE.FAILED);
   }

   /**
    * With both values null nothing is sent. The service report runs before the calculator is
    * updated, so a failing service call leaves the calculator unchanged; the calculator is keyed
    * by the id of the request's site recovery action.
    */
   private void report(RunSiteRecoveryActionRequest request, @N Integer progress, @N SiteRecoveryActionExecution.STATE state) throws SiteRecoveryActionExecutionServiceException {
      if (progress == null && state == null) {
         return;
      }
      ReportSiteRecoveryActionExecutionRequest reportRequest = new ReportSiteRecoveryActionExecutionRequest()
         .setSiteRecoveryActionExecution(request.getSiteRecoveryActionExecution())
         .setProgress(progress)
         .setState(state);
      siteRecoveryActionExecutionService.report(reportRequest);
      if (progress != null) {
         request.getProgressCalculator().report(request.getSiteRecoveryActionWithDetails().getId(), progress);
      }
   }

   /**
    * Builds the listener for the whole action on a 0 to PROGRESS_10000 scale; a failed progress
    * report is only logged, so the action keeps running.
    */
   ProgressListener createActionExecutionProgressListener(RunSiteRecoveryActionRequest request) {
      ProgressListener progressListener = ProgressListener.createHighPrecision(0, CommonConstants.PROGRESS_10000, progress -> {
         try {
            reportProgress(request, progress);
         } catch (SiteRecoveryActionExecutionServiceException e) {
            //Progress reporting errors are only logged, the action goes on
            alerter.error(e);
         }
      });
      progressListener.setParentStopListener(createStopListener(request));
      return progressListener;
   }

   /**
    * Same for one item, but no stop listener is attached; the calculator is updated under itemId
    * only after the item report succeeds, and is skipped when that report throws.
    */
   ProgressListener createActionItemExecutionProgressListener(Long itemId, SiteRecoveryActionItemExecution siteRecoveryActionItemExecution, ProgressCalculator progressCalculator) {
      return ProgressListener.createHighPrecision(0, CommonConstants.PROGRESS_10000, progress -> {
         try {
            report(siteRecoveryActionItemExecution, progress, null);
            progressCalculator.report(itemId, progress);
         } catch (SiteRecoveryActionItemExecutionServiceException e) {
            //Progress reporting errors are only logged, nothing is failed
            alerter.error(e);
         }
      });
   }

   /**
    * Item counterpart of the action report: nothing is sent when both progress and state are null,
    * and no progress calculator is involved here.
    */
   void report(
      SiteRecoveryActionItemExecution siteRecoveryActionItemExecution,
      @N Integer progress,
      @N SiteRecoveryActionItemExecution.STATE state)
      throws SiteRecoveryActionItemExecutionServiceException {
      if (progress == null && state == null) {
         return;
      }
      
      ReportSiteRecoveryActionItemExecutionRequest reportRequest = new ReportSiteRecoveryActionItemExecutionRequest()
         .setSiteRecoveryActionItemExecution(siteRecoveryActionItemExecution)
         .setProgress(progress)
         .setState(state);
      siteRecoveryActionItemExecutionService.report(reportRequest);
   }

   void reportRunning(SiteRecoveryActionItemExecution siteRecoveryActionItemExecution) throws SiteRecoveryActionItemExecutionServiceException {
      report(siteRecoveryActionItemExecution, null, SiteRecoveryActionItemExecution.STATE.RUNNING);
   }

   /**
    * Stopped, succeeded and failed items all push PROGRESS_10000 through pl afterwards, so the
    * item counts as complete in overall progress whatever its outcome; with a listener from
    * createActionItemExecutionProgressListener that also reports the item's progress again.
    */
   void reportStopped(SiteRecoveryActionItemExecution siteRecoveryActionItemExecution, ProgressListener pl) throws SiteRecoveryActionItemExecutionServiceException {
      report(siteRecoveryActionItemExecution, null, SiteRecoveryActionItemExecution.STATE.STOPPED);
      pl.report(CommonConstants.PROGRESS_10000);
   }

   /**
    * Unlike stopped and failed, success stores PROGRESS_10000 together with the state.
    */
   void reportSucceeded(SiteRecoveryActionItemExecution siteRecoveryActionItemExecution, ProgressListener pl) throws SiteRecoveryActionItemExecutionServiceException {
      report(siteRecoveryActionItemExecution, CommonConstants.PROGRESS_10000, SiteRecoveryActionItemExecution.STATE.SUCCEEDED);
      pl.report(CommonConstants.PROGRESS_10000);
   }

   void reportFailed(SiteRecoveryActionItemExecution siteRecoveryActionItemExecution, ProgressListener pl) throws SiteRecoveryActionItemExecutionServiceException {
      report(siteRecoveryActionItemExecution, null, SiteRecoveryActionItemExecution.STATE.FAILED);
      pl.report(CommonConstants.PROGRESS_10000);
   }

   /**
    * For catch paths: marks the item failed and only logs a failing report, so the original error
    * can still be handled.
    */
   void reportFailedNoException(SiteRecoveryActionItemExecution siteRecoveryActionItemExecution) {
      try {
         report(siteRecoveryActionItemExecution, null, SiteRecoveryActionItemExecution.STATE.FAILED);
      } catch (SiteRecoveryActionItemExecutionServiceException e) {
         // Swallowed - point of this function - if this fails there is nothing else that should be done
         alerter.error(e);
      }
   }

   /**
    * The item starts at progress 0 in state RUNNING, so no reportRunning call is needed right
    * after creating it.
    */
   SiteRecoveryActionItemExecution createSiteRecoveryActionItemExecution(SiteRecoveryActionExecution siteRecoveryActionExecution, String itemVid, String itemName) throws SiteRecoveryActionItemExecutionServiceException {
      return siteRecoveryActionItemExecutionService.create(siteRecoveryActionExecution, itemVid, itemName, 0, SiteRecoveryActionItemExecution.STATE.RUNNING);
   }

   /**
    * Decides the action outcome from all stored item states, with failed before stopped before
    * succeeded: 3 succeeded and 1 stopped give stopped, and 1 failed with 5 stopped gives failed.
    * Any other state, such as an item still RUNNING, throws FeatureNotSupportedException, so every
    * item must be finished first.
    */
   RunSiteRecoveryActionResponse handleActionItemResults(RunSiteRecoveryActionRequest request) throws SiteRecoveryActionExecutionServiceException {
      try {
         SiteRecoveryActionExecution siteRecoveryActionExecution = request.getSiteRecoveryActionExecution();
         List<SiteRecoveryActionItemExecution> siteRecoveryActionItemExecutions = siteRecoveryActionItemExecutionService.getBySiteRecoveryActionExecution(siteRecoveryActionExecution);
         int failedCount = 0;
         int stoppedCount = 0;
         int succeededCount = 0;
         for (SiteRecoveryActionItemExecution siteRecoveryActionItemExecution : siteRecoveryActionItemExecutions) {
            // A null state would make this switch throw NullPointerException.
            switch (siteRecoveryActionItemExecution.getState()) {
               case FAILED:
                  failedCount++;
                  break;
               case STOPPED:
                  stoppedCount++;
                  break;
               case SUCCEEDED:
                  succeededCount++;
                  break;
               default:
                  throw new FeatureNotSupportedException("Unsupported state: " + siteRecoveryActionItemExecution.getState());
            }
         }

         // A single failed item fails the action even if others succeeded, and the message
         // includes failedCount.
         if (failedCount > 0) {
            return handleFailedAction(request, Lang.get("services.jobrunner.job.action.site.recovery.action.failed.has.failed.action.items", failedCount));
         } else if (stoppedCount > 0) {
            return handleStoppedAction(request);
         } else if (succeededCount > 0) {
            return handleSucceededAction(request);
         } else {
            //To satisfy if that checks stopped, it is important that this else is at the end
            if (isStopped(request)) {
               return handleStoppedAction(request);
            }

            return handleFailedAction(request, Lang.get("services.jobrunner.job.action.site.recovery.action.failed.no.successful.action.items"));
         }
      } catch (SiteRecoveryActionItemExecutionServiceException e) {
         // Item service failures are rethrown as the action-level exception that this method
         // declares.
         throw new SiteRecoveryActionExecutionServiceException(e);
      }
   }
   
   /**
    * Raises AlarmSr20 as a warning from the job-execution source, using the job type descriptor
    * for site recovery with action.getHvType().
    */
   void notifyNoSourceObjects(Job job, SiteRecoveryAction action) {
      JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.SITE_RECOVERY, action.getHvType());

      AbstractJobEvent event = new AlarmSr20(job, action, jobTypeDescriptor);
      alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);
   }
}
