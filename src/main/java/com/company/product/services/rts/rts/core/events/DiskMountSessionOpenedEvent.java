/*
 * Records that a disk mount session has opened. It stores the user session id and session id and
 * sets the title key with the session id as its argument, mirroring the closed event.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Flagged isTransient = true, matching the disk mount session closed event.
 */
@EventObject(uuid = "8A9E9ED9639784DE01639784DE6A0000", id = "disk.mount.session.opened", isTransient = true,
      supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class DiskMountSessionOpenedEvent extends AbstractEvent {

   private String userSessionId;
   private String sessionId;

   public DiskMountSessionOpenedEvent(String userSessionId, String sessionId) {
      this.userSessionId = userSessionId;
      this.sessionId = sessionId;
      setL7Title("services.rts.disk.mount.event.opened", sessionId);
   }

   public String getUserSessionId() {
      return userSessionId;
   }

   public String getSessionId() {
      return sessionId;
   }
}
