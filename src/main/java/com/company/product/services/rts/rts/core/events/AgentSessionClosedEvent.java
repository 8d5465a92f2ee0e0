/*
 * Records that an agent session has closed. The constructor stores the user and agent session ids
 * for the getters and sets the title key with the agent session id as its argument.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Flagged isTransient = true in its annotation, unlike the started and complete recovery events in
 * this package.
 */
@EventObject(uuid = "2C90942F5C641E7F015C6420DBEC0001", id = "rts.session.closed", isTransient = true,
      supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class AgentSessionClosedEvent extends AbstractEvent {

   private String userSessionId;
   private String agentSessionId;

   public AgentSessionClosedEvent(String userSessionId, String agentSessionId) {
      this.userSessionId = userSessionId;
      this.agentSessionId = agentSessionId;
      setL7Title("services.rts.event.closed", agentSessionId);
   }

   public String getUserSessionId() {
      return userSessionId;
   }

   public String getAgentSessionId() {
      return agentSessionId;
   }

}
