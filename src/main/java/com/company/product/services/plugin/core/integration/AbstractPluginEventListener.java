/*
 * Base for plugin event listeners that turn plugin notifications into request objects for a
 * PluginEventIntegration. Subclasses supply only getEventParameters. create asks the integration
 * for a holder, and that holder later calls post or dismiss back on this listener. Account,
 * alerter and default source are fixed at construction and copied into the requests.
 */
package com.company.product.services.plugin.core.integration;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.processing.action.job.events.JobEventRestriction;
import com.company.product.services.plugin.core.integration.call.CreateEventRequest;
import com.company.product.services.plugin.core.integration.call.DismissEventRequest;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.plugin.core.integration.call.PostEventRequest;
import com.company.product.services.util.logging.Alerter;

import java.util.Objects;

public abstract class AbstractPluginEventListener implements PluginEventListener {

  protected PluginEventIntegration integration;
  protected EventConstants.SOURCE defaultSource;
  protected Alerter alerter;
  protected AccountInfo accountInfo;

  public AbstractPluginEventListener(EventConstants.SOURCE defaultSource, PluginEventIntegration integration, Alerter alerter, AccountInfo accountInfo) {
    this.defaultSource = defaultSource;
    this.integration = integration;
    this.alerter = alerter;
    this.accountInfo = accountInfo;
  }

  @Override
  public PluginEventHolder create(NotificationService.ID id, Exception exception, Hint... hints) {
    // Parameters are fetched fresh on every call, so a subclass may return values that change
    // between events.
    final EventParameters eventParameters = getEventParameters();
    // The listener travels in the request so a holder built from it can route post and dismiss
    // back here, as PluginEventHolderImpl does.
    final CreateEventRequest request = new CreateEventRequest()
        .setAccountInfo(this.accountInfo)
        .setId(id)
        .setHints(hints)
        .setException(exception)
        .setPluginEventListener(this)
        .setEventParameters(eventParameters)
        .setAlerter(this.alerter);
    return this.integration.createEvent(request);
  }

  @Override
  public PluginEventHolder create(NotificationService.ID id, Hint... hints) {
    // Shorthand for an event with no exception; null is passed through as the exception.
    return create(id, null, hints);
  }

  @Override
  public void post(PluginEventHolder holder) {
    final EventParameters eventParameters = getEventParameters();
    final JobEventRestriction jer = eventParameters.getJobEventRestriction();
    // When a restriction exists and limitReached reports true for this event id, the event is
    // dropped silently: no request is built and the integration is not called. Without a
    // restriction every post goes through.
    if (Objects.nonNull(jer) && jer.limitReached(holder.getId())) {
      return;
    }
    // Source is always the constructor's default, while job and job execution come from the
    // per-call parameters.
    final PostEventRequest request = new PostEventRequest()
        .setAccountInfo(this.accountInfo)
        .setAlerter(this.alerter)
        .setHolder(holder)
        .setSource(this.defaultSource)
        .setJob(eventParameters.getJob())
        .setJobExecution(eventParameters.getJobExecution())
        .setEventParameters(eventParameters);
    this.integration.post(request);
  }

  @Override
  public void dismiss(PluginEventHolder holder) {
    // No restriction check here: limitReached counts down the limit, and an event that post
    // dropped has no persisted instance, which the integration skips.
    final DismissEventRequest request = new DismissEventRequest()
        .setAccountInfo(this.accountInfo)
        .setAlerter(this.alerter)
        .setHolder(holder);
    this.integration.dismiss(request);
  }

  /**
   * Called once per create and post; must not return null, since post dereferences it.
   */
  protected abstract EventParameters getEventParameters();

}
