/*
 * Removes a source object from where it is held. The three run overloads remove either a top-level
 * object from its job together with its children, a child from its parent source object, or an
 * item from a site recovery action. Each makes the change inside one gr.write closure and deletes
 * execution-step or action-item execution records keyed by source vid. Each also collects objects
 * that carry a custom state. The removal task for those states is passed out of the closure
 * through a one-element array and queued under the system account only after the write block, and
 * any failure is wrapped in a JobServiceException.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RemoveSourceObjectOperation extends AbstractJobManagementOperation {

    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    @Autowired
    private SiteRecoveryActionItemExecutionService siteRecoveryActionItemExecutionService;

    /**
     * Remove a single parent job object with all underlying children.
     *
     * @param jobObject parent job object
     */
    public void run(final SourceObject jobObject) throws JobServiceException {
        try {
            final String joName = jobObject.getName();
            // A one-element array is used because a lambda can capture only effectively final
            // locals; the closure fills slot 0 and the code after the write reads it.
            final TaskClosure[] taskClosure = new TaskClosure[1];
            gr.write(() -> {
                SourceObject localJo = gr.reattach(jobObject);
                Job job = localJo.getJob();
                // A source object without a job has nothing to remove from; returning here also
                // skips gr.save.
                if (job == null) return;
                Iterator<JobObject> iterator = job.getObjects().iterator();
                while (iterator.hasNext()) {
                    JobObject candidateJobObject = iterator.next();
                    // Objects are matched by id; if none matches, nothing is removed but the job
                    // is still saved.
                    if (!candidateJobObject.getId().equals(localJo.getId())) {
                        continue;
                    }
                    List<SourceObject> sourceObjectsHaveCustomState = new ArrayList<>();
                    if (candidateJobObject.getChildren() != null) {
                        // For each child, its execution steps are removed by the child's source
                        // vid, it is collected if it has a custom state, and it is removed by id
                        // from the job's child-object list.
                        for (final ChildJobObject childJobObject : candidateJobObject.getChildren()) {
                            jobExecutionStepService.removeByJobAndSource(job, childJobObject.getSourceVid());
                            if (childJobObject.getCustomState() != null) {
                                sourceObjectsHaveCustomState.add(childJobObject);
                            }
                            job.getChildObjects().removeIf(candidateChildJobObject ->
                                    candidateChildJobObject.getId().equals(childJobObject.getId()));
                        }
                    }
                    jobExecutionStepService.removeByJobAndSource(job, localJo.getSourceVid());
                    if (localJo.getCustomState() != null) {
                        sourceObjectsHaveCustomState.add(localJo);
                    }
                    // One task covers the parent and all its children that have custom states; for
                    // example, a parent with a custom state plus two of three children with one
                    // gives a list of three and a single task.
                    if (!sourceObjectsHaveCustomState.isEmpty()) {
                        taskClosure[0] = jobOperationUtilityService.createRemovalTaskForJobCustomStates(job, sourceObjectsHaveCustomState);
                    }
                    // Removing through the iterator avoids a ConcurrentModificationException on
                    // the job's object list; break stops after the first id match.
                    iterator.remove();
                    break;
                }
                gr.save(job);
            });
            if (taskClosure[0] != null) {
                String taskName = Lang.get("services.job.task.jo.custom.state.removal", joName);
                taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), taskClosure[0]);
            }
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }


    /**
     * Remove a single child source object from container source object.
     *
     * @param sourceObject parent source object
     * @param childSourceObject child source object
     */
    public void run(final SourceObject sourceObject, final SourceObject childSourceObject) throws JobServiceException {
        try {
            // The job is reattached before the write block because it is used both inside the
            // closure and afterwards for the task name.
            final Job job = gr.reattach(sourceObject.getJob());
            final TaskClosure[] taskClosure = new TaskClosure[1];
            gr.write(() -> {
                SourceObject localSourceObject = gr.reattach(sourceObject);
                SourceObject localChildSourceObject = gr.reattach(childSourceObject);
                Iterator<? extends SourceObject> iterator = localSourceObject.getChildren().iterator();
                while (iterator.hasNext()) {
                    SourceObject candidateChildSourceObject = iterator.next();
                    // The match uses the id of the caller's childSourceObject, not the reattached
                    // copy.
                    if (!candidateChildSourceObject.getId().equals(childSourceObject.getId())) {
                        continue;
                    }
                    jobExecutionStepService.removeByJobAndSource(job, localChildSourceObject.getSourceVid());
                    if (localChildSourceObject.getCustomState() != null) {
                        taskClosure[0] = jobOperationUtilityService.createRemovalTaskForJobCustomStates(job,
                                CollectionUtils.arl(localChildSourceObject));
                    }
                    iterator.remove();
                    // The child is also removed by id from the job's child-object list, and the
                    // change is persisted by saving the job.
                    job.getChildObjects().removeIf(candidateChildJobObject -> candidateChildJobObject.getId().equals(childSourceObject.getId()));
                    break;
                }
                // The job is saved even when no child matched the id.
                gr.save(job);
            });
            if (taskClosure[0] != null) {
                String taskName = Lang.get("services.job.task.cjo.custom.state.removal",
                        childSourceObject.getName(), job.getName());
                taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), taskClosure[0]);
            }
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Remove a source item object from site recovery action.
     *
     * @param action site recovery action
     * @param sourceObject source object to remove
     * @throws JobServiceException
     */
    public void run(SiteRecoveryAction action, final SourceObject sourceObject) throws JobServiceException {
        try {
            final Job job = gr.reattach(action.getJob());
            final TaskClosure[] taskClosure = new TaskClosure[1];
            gr.write(() -> {
                SiteRecoveryAction localAction = gr.reattach(action);
                SourceObject localSourceObject = gr.reattach(sourceObject);
                Iterator<? extends SourceObject> iterator = localAction.getObjects().iterator();
                while (iterator.hasNext()) {
                    SourceObject candidateSourceObject = iterator.next();
                    if (!candidateSourceObject.getId().equals(sourceObject.getId())) {
                        continue;
                    }
                    siteRecoveryActionItemExecutionService.removeBySiteRecoveryActionAndSource(localAction, localSourceObject.getSourceVid());
                    if (localSourceObject.getCustomState() != null) {
                        // The custom-state task is built from the REPLICATION type, the action's
                        // hv type and the job's target storage type rather than from the job
                        // itself.
                        taskClosure[0] = jobOperationUtilityService.createRemovalTaskForJobCustomStates(Job.TYPE.REPLICATION,
                                localAction.getHvType(), CollectionUtils.arl(localSourceObject), job.getTargetStorageType());
                    }
                    iterator.remove();
                    break;
                }
                // The action, not the job, is saved, since only the action's object list was
                // changed.
                gr.save(localAction);
            });
            if (taskClosure[0] != null) {
                String taskName = Lang.get("services.job.task.ao.custom.state.removal", action.getName(), job.getName());
                taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), taskClosure[0]);
            }
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }
}
