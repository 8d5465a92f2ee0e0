/*
 * Carries one plugin event from creation to persistence. Id, severity and the unpersisted event
 * are fixed at construction, and the persisted Event is attached later through
 * setPersistedInstance. post and dismiss delegate to the listener given at construction.
 */
package com.company.product.services.plugin.core.integration;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;

public class PluginEventHolderImpl implements PluginEventHolder {

  private final NotificationService.ID id;
  private final NotificationService.SEVERITY severity;
  private final AbstractEvent event;
  private Event persistedEvent;

  /**
   * May be null, in which case post and dismiss do nothing.
   */
  private PluginEventListener listener;

  public PluginEventHolderImpl(NotificationService.ID id, NotificationService.SEVERITY severity, AbstractEvent event, PluginEventListener listener) {
    this.id = id;
    this.severity = severity;
    this.event = event;
    this.listener = listener;
  }


  @Override
  public NotificationService.ID getId() {
    return this.id;
  }

  @Override
  public NotificationService.SEVERITY getSeverity() {
    return this.severity;
  }

  @Override
  public Object getInstance() {
    // Returns the event as built at creation, not the persisted copy.
    return this.event;
  }

  @Override
  public Object getPersistedInstance() {
    return persistedEvent;
  }

  @Override
  public void setPersistedInstance(Object persistedEvent) {
    // Cast to Event, so any other type throws ClassCastException; null clears the stored value.
    this.persistedEvent = (Event) persistedEvent;
  }

  @Override
  public void post() {
    if (this.listener != null) {
      this.listener.post(this);
    }
  }

  public void dismiss() {
    if (this.listener != null) {
      this.listener.dismiss(this);
    }
  }
}
