/*
 * Declares a persistent, unique event with warning or error severity whose localized title and
 * text report a notification error, the text carrying a reason supplied by the caller.
 */
package com.company.product.services.notification.message.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.RenderingUtils;

@EventObject(uuid = "2C90509E7686B982017686C9848D0001",
  id = "error310",
  isTransient = false,
  unique = true,
  supportsJobs = false,
  supportedSeverities = {
                          PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
  })
public class EventError310 extends AbstractEvent
{
  private static final int MAX_CHARS = 256;


  public EventError310(String reason)
  {
    setL7Title("notification.error310.title");
    // The reason goes through prettyEmpty with MAX_CHARS as its limit before it fills the
    // description template.
    setL7Description("notification.error310.text", RenderingUtils.prettyEmpty(reason, MAX_CHARS));
  }

}
