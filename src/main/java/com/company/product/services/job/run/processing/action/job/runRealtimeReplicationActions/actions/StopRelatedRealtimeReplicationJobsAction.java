/*
 * Stops running realtime replication jobs whose objects replicate into the machines this job is
 * about to run. Under the run's account, it collects the source vids of execution steps marked RUN
 * and keeps those that are also source vids of this job's objects. It then scans all jobs for
 * running VMware realtime replication jobs that have objects targeting those vids, and stops just
 * those objects. It polls each such job until the objects stop or a timeout is reached. A timeout
 * or an exception makes the action report failure.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.actions;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.StopJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(StopRelatedRealtimeReplicationJobsAction.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class StopRelatedRealtimeReplicationJobsAction extends AbstractJobAction implements SupportsMainRun {

  public static final String BEAN_NAME = "StopRelatedRealtimeReplicationJobsAction";

  @Autowired
  private JobService jobService;
  @Autowired
  private RunAsService runAsService;
  @Autowired
  private JobExecutionService jobExecutionService;

  @Override
  public RunJobActionResponse run(final RunJobActionRequest request) {
    final JobRunContext jobRunContext = request.getContext();
    final BasicAccountInfo accountInfo = request.getContext().getAccountInfo();
    // A lambda cannot assign a captured local, so the timeout outcome leaves the runAs block
    // through this holder. It starts true, and only the polling timeout sets it to false.
    AtomicBoolean isSuccess = new AtomicBoolean(true);
    try {
      // Everything inside runs under the account taken from the run context.
      runAsService.runAsNoException(() -> {
        ExecutionStepState executionSteps = jobRunContext.getActionState(ExecutionStepState.class);
        Map<String, ExecutionStepMetadata> jobObjectToStep = executionSteps.getJobObjectToStep();
        List<JobObject> jobObjects = getJobObjects(jobRunContext.getJob());
        List<String> sourceVids = new ArrayList<>();
        for (String soVid : jobObjectToStep.keySet()) {
          ExecutionStepMetadata stepMetadata = jobObjectToStep.get(soVid);
          // Only steps planned with RUN_TYPE.RUN add their source vid. If none qualify, the block
          // returns early and the action succeeds without touching any other job.
          if (ExecutionStepMetadata.RUN_TYPE.RUN == stepMetadata.getRunType()) {
            sourceVids.add(stepMetadata.getSrcInfo().getVid());
          }
        }
        if (sourceVids.isEmpty()) {
          return;
        }
        // Keeps only the collected vids that are also source vids of this job's own objects.
        List<String> sourceVidsOfFailOver = findSourceVids(jobObjects, sourceVids);
        List<Job> jobs = gr.getAll(Job.class);
        for (Job item : jobs) {
          if (item.getStatus() != Job.STATUS.RUNNING) {
            continue;
          }
          Long[] jobIds = new Long[]{item.getId()};
          // Only running VMware realtime replication jobs are checked, and one is skipped when
          // none of its objects targets a vid from the failover list.
          if (item.getHvType() == CommonConstants.HvType.VMWARE && item.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
            List<JobObject> jobObjectList = getJobObjects(item);
            List<String> sourceVidsOfRealtimeReplication = findSourceVidsOfRealTimeReplication(sourceVidsOfFailOver, jobObjectList);
            if (sourceVidsOfRealtimeReplication.isEmpty()) {
              continue;
            }
            // The SPECIFIC stop type, together with the source vids, stops only the matched
            // objects of this single job.
            StopJobRequest stopJobRequest = new StopJobRequest().setJobIds(jobIds).setStopType(JobRunTask.STOP_TYPE.SPECIFIC);
            stopJobRequest.setSourceVids(sourceVidsOfRealtimeReplication.toArray(new String[0]));
            jobService.stop(stopJobRequest);
            // poll until the stopped objects are no longer running, giving up after the timeout
            int time = 0;
            boolean jobIsRunning = jobExecutionService.isRunningNow(item, sourceVidsOfRealtimeReplication);
            // Each pass sleeps 10 s and adds 10000 to the counter, rechecks, and sleeps another 10
            // s if the objects are still running. The counter therefore passes 900000 on the 91st
            // pass, after about 1810 s of sleep. A timeout marks the action failed, but the scan
            // still moves on to the remaining jobs.
            while (jobIsRunning) {
              Thread.sleep(10000L);
              time = time + 10000;
              if (time > 900000) {
                isSuccess.set(false);
                break;
              }
              jobIsRunning = jobExecutionService.isRunningNow(item, sourceVidsOfRealtimeReplication);
              if (jobIsRunning)
                Thread.sleep(10000L);
            }
          }
        }
      }, accountInfo);
    } catch (Exception e) {
      alerter.error(e.getMessage());
      return RunJobActionResponse.failed();
    }
    if (isSuccess.get())
      return RunJobActionResponse.succeeded();
    else
      return RunJobActionResponse.failed();
  }

  /**
   * Keeps each object whose target vid is in the list and returns that object's source vid. For
   * example, the list [b] and an object a→b yield [a]. The order follows the job objects, and
   * duplicates are kept.
   */
  private List<String> findSourceVidsOfRealTimeReplication(List<String> sourceVids, List<JobObject> jobObjectList) {
    List<String> targetVids = new ArrayList<>();
    for (JobObject jobObj : jobObjectList) {
      if (sourceVids.contains(jobObj.getTargetVid())) {
        targetVids.add(jobObj.getSourceVid());
      }
    }
    return targetVids;
  }

  /**
   * Returns, in job-object order, each object's source vid that is also in the list. Listed vids
   * that are not among the job's objects are dropped.
   */
  private List<String> findSourceVids(List<JobObject> jobObjects, List<String> sourceVids) {
    List<String> sourceVidsToStop = new ArrayList<>();
    for (JobObject jobObject : jobObjects) {
      if (sourceVids.contains(jobObject.getSourceVid())) {
        sourceVidsToStop.add(jobObject.getSourceVid());
      }
    }
    return sourceVidsToStop;
  }

  /**
   * Reads the job's objects inside gr.readAndReturn, reattaching the job first so that its object
   * collection can be reached. The result is cast unchecked to the caller's list type.
   */
  private List<JobObject> getJobObjects(Job item) throws Exception {
    return gr.readAndReturn(new ExecuteAndReturnClosure() {
      @Override
      @SuppressWarnings("unchecked")
      public <T> T execute() {
        Job itemInfo = gr.reattach(item);
        return (T) gr.reattach(itemInfo.getObjects());
      }
    });
  }

  @Override
  public int getRunWeight(JobRunContext jobRunContext) {
    return 0;
  }
}
