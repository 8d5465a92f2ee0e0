/*
 * Saves a replication reference point for one object of a realtime replica failover job. It checks
 * the job type, reattaches the context's source object and takes its source vid as the replica,
 * then asks jobService for the transporter that hosts that replica's journal service. It passes
 * the host it finds to realtimeReplicationJobService.handleSaveReferencePoint. If no host is
 * found, it logs an error, raises an EventRtrf4 alarm and returns failed. If anything throws, the
 * connection-error alert handler runs and the action returns failed.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.actions;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf4;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(HandleReferencePointReplicationAction.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class HandleReferencePointReplicationAction extends AbstractJobObjectAction implements SupportsMainJoRun {

  public static final String BEAN_NAME = "HandleReferencePointReplicationAction";

  /**
   * Only realtime replica failover jobs pass the type check, which runs before any lookup.
   */
  private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REAL_TIME_REPLICA_FAILOVER);

  @Autowired
  private RealtimeReplicationJobService realtimeReplicationJobService;
  @Autowired
  private JobService jobService;

  @Override
  public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
    try {
      final Job job = request.getContext().getJob();
      assertSupportedJob(job, SUPPORTED_JOB_TYPE);
      // The reattached source object supplies the replica's source vid and, later, the target name
      // for the alarm.
      SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
      String replicaVid = sourceObject.getSourceVid();
      TransporterHost journalServiceTransporter = jobService.detectJournalServiceTransporter(replicaVid);
      // A null transporter and a transporter with a null host both give a null host, and the next
      // check treats that as a missing journal service.
      String journalServiceHost = journalServiceTransporter == null ? null : journalServiceTransporter.getHost();
      SourceObjectInfo sourceObjectInfo = request.getContext().getSrcInfo();
      if (journalServiceHost == null) {
        alerter.l7error("vmware.event.real.time.replication.rtrf4.transporter.not.have.journal.service.text");
        BasicEvent event = new EventRtrf4(sourceObjectInfo.getName(), sourceObject.getTargetName());
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
        return RunJobObjectActionResponse.failed();
      }
      realtimeReplicationJobService.handleSaveReferencePoint(replicaVid, journalServiceHost);
    } catch (Throwable th) {
      realtimeReplicationJobService.handleAlertFromConnectionErrorCode(th, true, false, request.getContext().getSourceObject(), request.getContext().getJob());
      alerter.error(th.getMessage());
      return RunJobObjectActionResponse.failed();
    }
    return RunJobObjectActionResponse.succeeded();
  }
}
