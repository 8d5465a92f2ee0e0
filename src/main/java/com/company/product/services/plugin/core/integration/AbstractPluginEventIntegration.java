package com.company.product.services.plugin.core.integration;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventError164;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError291;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError20;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.events.EventError34;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError17;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError177;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError18;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError188;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError324;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError325;
import com.company.product.services.plugin.core.integration.call.CreateEventRequest;
import com.company.product.services.plugin.core.integration.call.DismissEventRequest;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.plugin.core.integration.call.PostEventRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Turns the notifications a plugin raises into the product's job events: builds the event for the
 * notification id from the job context of the listener, posts it as an alarm or event by its
 * severity, and dismisses it again. Subclasses per hypervisor map generic ids to their own ones
 * and supply learn-more texts.
 */
public abstract class AbstractPluginEventIntegration implements PluginEventIntegration {

  @Autowired
  private GenericResolver gr;

  @Autowired
  private RunAsService runAsService;

  @Autowired
  private EventRenderingService eventRenderingService;

  /**
   * The id the event is created under; by default the plugin's own id.
   */
  protected NotificationService.ID convertEventId(NotificationService.ID id) {
    return id;
  }

  /**
   * The learn-more text appended to the event, or null for none.
   */
  protected String getLearnMoreLink(NotificationService.ID id) {
    return null;
  }

  /**
   * An empty notification, or one whose job context cannot be resolved, gives a holder without an
   * event; posting it does nothing.
   */
  @Override
  public PluginEventHolder createEvent(CreateEventRequest request) {
    final NotificationService.ID id = convertEventId(request.getId());
    AbstractEvent[] event = new AbstractEvent[1];
    if (id != NotificationService.ID.empty) {
      runAsService.runAsNoException(() -> event[0] = gr.readAndReturn(new ExecuteAndReturnClosure() {
        @Override
        public <T> T execute() {
          return (T) buildEvent(id, request);
        }
      }), request.getAccountInfo());
      if (event[0] == null) {
        request.getAlerter().l7warn("services.plugin.event.not.created", id.name(), request.getEventParameters());
      }
    }
    return new PluginEventHolderImpl(id, id.getSeverity(), event[0], request.getPluginEventListener());
  }

  @Override
  public void post(PostEventRequest request) {
    final PluginEventHolder holder = request.getHolder();
    if (holder.getInstance() == null) {
      return;
    }
    final Alerter alerter = request.getAlerter();
    final AbstractEvent event = (AbstractEvent) holder.getInstance();
    runAsService.runAsNoException(() -> {
      Event persisted;
      switch (holder.getSeverity()) {
        case ERROR:
          persisted = alerter.alarmError(request.getSource(), event);
          break;
        case WARNING:
          persisted = alerter.alarmWarning(request.getSource(), event);
          break;
        default:
          persisted = alerter.eventInfo(request.getSource(), event);
          break;
      }
      holder.setPersistedInstance(persisted);
    }, request.getAccountInfo());
  }

  @Override
  public void dismiss(DismissEventRequest request) {
    final Object persisted = request.getHolder().getPersistedInstance();
    if (persisted == null) {
      return;
    }
    runAsService.runAsNoException(() -> request.getAlerter().dismissAlarm((Event) persisted), request.getAccountInfo());
  }

  private AbstractEvent buildEvent(NotificationService.ID id, CreateEventRequest request) {
    final EventParameters parameters = request.getEventParameters();
    final Job job = parameters.getJob() == null ? null : gr.reattach(parameters.getJob());
    final Identifiable source = parameters.getSourceVid() == null ? null : InventoryUtils.get(gr, parameters.getSourceVid());
    if (job == null || source == null) {
      return null;
    }
    final JobTypeDescriptor descriptor = eventRenderingService.describe(parameters.getJobActivity(), parameters.getHvType(), parameters.getSourceVid());
    final String reason = getReason(request);
    switch (id) {
      case error17:
        return new EventError17(job, source, descriptor);
      case error177:
        return new EventError177(job, source, descriptor);
      case error18:
        return new EventError18(job, source, reason, getLearnMoreLink(id), descriptor);
      case error20:
        return new EventError20(job, source, reason, descriptor);
      case error34:
        return new EventError34(job, source, reason, descriptor);
      case error164:
        return parameters.getSourceTransporter() == null ? null
            : new EventError164(job, source, parameters.getSourceTransporter(), reason, getLearnMoreLink(id), descriptor);
      case error188:
        return new EventError188(job, source, descriptor);
      case error291:
        return new EventError291(job, source, parameters.getJobExecution() == null ? null : parameters.getJobExecution().getId(), descriptor);
      case error324:
        return new EventError324(job, source, descriptor);
      case error325:
        return new EventError325(job, source, descriptor);
      default:
        return null;
    }
  }

  /**
   * The text the plugin gave: its text hints joined by commas, else the description of its
   * exception.
   */
  private static String getReason(CreateEventRequest request) {
    final StringBuilder reason = new StringBuilder();
    if (request.getHints() != null) {
      for (Hint hint : request.getHints()) {
        if (hint instanceof StringHint) {
          reason.append(reason.length() > 0 ? ", " : "").append(((StringHint) hint).getValue());
        }
      }
    }
    if (reason.length() > 0) {
      return reason.toString();
    }
    return request.getException() == null ? null : Utils.getDescription(request.getException());
  }
}
