/*
 * Carries one flag, whether a local transporter exists, as a transient event allowed info or
 * warning severity. Unlike the other transporter events here, it implements BasicEvent directly,
 * with no localized texts and no parameters. The flag is fixed at construction and read through
 * its getter or toString.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;

@EventObject
(
  uuid = "8A9E9EF13FAE842E013FAE842E830000",
  id = "transporter.defaults.ok",
  isTransient = true,
  supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}
)
public class TransporterServiceDefaultsSatisfiedEvent implements BasicEvent
{
  private boolean localTransporterExists;

  public TransporterServiceDefaultsSatisfiedEvent(boolean localTransporterExists)
  {
    this.localTransporterExists = localTransporterExists;
  }

  public boolean isLocalTransporterExists()
  {
    return localTransporterExists;
  }

  @Override
  public String toString()
  {
    return "TransporterServiceDefaultsSatisfiedEvent{" +
      "localTransporterExists=" + localTransporterExists +
      '}';
  }
}
