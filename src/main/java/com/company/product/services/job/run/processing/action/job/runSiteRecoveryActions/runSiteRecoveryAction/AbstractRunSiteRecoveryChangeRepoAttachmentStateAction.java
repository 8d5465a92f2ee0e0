/*
 * Moves one backup repository into a target state defined by subclasses through isInTargetState
 * and changeToTargetState, tracking it as a single action item. run requests the change, then
 * polls the repository every five seconds until it reaches the target state, becomes inaccessible
 * or the action is stopped, passing the repository's progress to the item listener. Errors from
 * the backup or item services fail the item, when it exists, and the action.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryAttachDetachRepoActionDetails;
import com.company.product.services.job.run.jobRunner.SiteRecoveryTestCleanupInfo;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.progress.ProgressCalculator;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr15;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractRunSiteRecoveryChangeRepoAttachmentStateAction extends AbstractRunSiteRecoveryAction {
   @Autowired
   protected BackupService backupService;

   @Autowired
   protected LockService lockService;

   @Override
   public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
      SiteRecoveryAttachDetachRepoActionDetails siteRecoveryAttachDetachRepoActionDetails = request.getSiteRecoveryActionWithDetails().getSiteRecoveryAttachDetachRepoActionDetails();
      Long itemId = siteRecoveryAttachDetachRepoActionDetails.getId();
      // The repository vid is also used as the item's vid when the item execution is created.
      String brVid = siteRecoveryAttachDetachRepoActionDetails.getRepositoryVid();

      SiteRecoveryActionItemExecution siteRecoveryActionItemExecution = null;
      try {
         BackupRepository br = InventoryUtils.getExisting(gr, brVid);
         alerter.l7info("services.jobrunner.job.action.site.recovery.action.attach.detach.br.starting", br.getName(), br.getUuid());
         siteRecoveryActionItemExecution = createSiteRecoveryActionItemExecution(request.getSiteRecoveryActionExecution(), brVid, br.getName());
         ProgressListener actionExecutionPl = createActionExecutionProgressListener(request);
         // This calculator is built from the item id and the action listener, and the item
         // listener reports to it under the same itemId.
         ProgressCalculator progressCalculator = new ProgressCalculator(itemId, actionExecutionPl);

         ProgressListener actionItemExecutionPl = createActionItemExecutionProgressListener(itemId, siteRecoveryActionItemExecution, progressCalculator);
         if (!isInTargetState(br)) {
            boolean isUpdating = br.getStateInfo().getStatus().equals(StateInfo.STATUS.UPDATING);
            // A repository that is already UPDATING is not changed yet; the loop waits for the
            // operation already running and then requests the change if it is still needed.
            boolean changeRequested = false;
            if (!isUpdating) {
               changeToTargetState(br, request.getJobRunContext().getSiteRecoveryTestCleanupInfo());
               changeRequested = true;
            }
            // Only a return or an exception leaves this loop; an interrupt during the sleep
            // propagates out of run as InterruptedException.
            while (true) {
               Thread.sleep(5000);
               br = gr.reattach(br);
               //It's required to check locked item before target state (otherwise target state should be checked once more)
               isUpdating = br.getStateInfo().getStatus().equals(StateInfo.STATUS.UPDATING);
               //Code guarding in case we check when op is still ongoing.
               if (!isUpdating && !br.isAccessible()) {
                  // The item is failed first, then the action fails with an AlarmSr15 event naming
                  // the repository.
                  reportFailed(siteRecoveryActionItemExecution, actionItemExecutionPl);
                  SiteRecoveryAction siteRecoveryAction = request.getSiteRecoveryActionWithDetails();
                  Job job = gr.reattach(siteRecoveryAction.getJob());
                  AbstractJobEvent event = new AlarmSr15(job, siteRecoveryAction, Lang.get("services.jobrunner.job.action.site.recovery.action.failed.repo.inaccessible", br.getName()));
                  return handleFailedAction(request, event);
               }
               LockedStatus lockedStatus = lockService.getLockedStatus(br);
               // While the repository is exclusively locked nothing else is checked, not even a
               // stop request; the loop just waits another five seconds.
               if (!lockedStatus.isExclusive()) {
                  // Target state is checked before a stop request, so a repository that got there
                  // is reported as succeeded even if the action was stopped meanwhile.
                  if (isInTargetState(br)) {
                     reportSucceeded(siteRecoveryActionItemExecution, actionItemExecutionPl);
                     return handleSucceededAction(request);
                  }
                  if (isStopped(request)) {
                     reportStopped(siteRecoveryActionItemExecution, actionItemExecutionPl);
                     return handleStoppedAction(request);
                  }
                  // Covers a repository that was UPDATING at the start: the change is requested
                  // once that operation ends, and continue skips this poll's progress report.
                  // changeRequested keeps changeToTargetState to one call per run.
                  if (!changeRequested && !isUpdating) {
                     changeToTargetState(br, request.getJobRunContext().getSiteRecoveryTestCleanupInfo());
                     changeRequested = true;
                     continue;
                  }
                  // The repository's progress is multiplied by 100, so 42 is reported as 4200.
                  actionItemExecutionPl.report(br.getStateInfo().getProgress().intValue() * 100);
               }
            }
         } else {
            // Already in the target state: nothing is changed, and the action succeeds after the
            // try block.
            alerter.l7info("services.jobrunner.job.action.site.recovery.action.attach.detach.br.already.done", br.getName());
         }
      } catch (BackupServiceException | SiteRecoveryActionItemExecutionServiceException e) {
         alerter.error(e);
         // The item is null when resolving the repository or creating the item failed, so only an
         // existing item is marked failed. A failing item report inside the loop also lands here,
         // and the item is then marked failed through reportFailedNoException.
         if (siteRecoveryActionItemExecution != null) {
            reportFailedNoException(siteRecoveryActionItemExecution);
         }
         return handleFailedAction(request, e);
      }
      return handleSucceededAction(request);
   }

   /**
    * Called at most once per run, and only when the repository is neither in the target state nor
    * UPDATING.
    */
   protected abstract void changeToTargetState(BackupRepository br, SiteRecoveryTestCleanupInfo siteRecoveryTestCleanupInfo) throws BackupServiceException;

   /**
    * Checked before any change and on each poll while the repository is not exclusively locked.
    */
   protected abstract boolean isInTargetState(BackupRepository br);
}
