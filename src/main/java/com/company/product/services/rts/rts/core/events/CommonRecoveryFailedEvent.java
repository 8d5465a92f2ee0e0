/*
 * Carries a failed recovery's session and operation uuids, the reason text and the id of the
 * recovery activity it refers to, all in final fields read through getters. It extends
 * AbstractObjectRecoveryEvent, but its constructor neither calls getResult nor sets a title or
 * description.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

@EventObject(uuid = "8A9E9ED760BBF2D00160BBF47BC80199", id = "rts.recovery.failed", isTransient = true,
      supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class CommonRecoveryFailedEvent extends AbstractObjectRecoveryEvent {

   private final String operationUuid;
   private final String sessionUuid;
   private final String statusDesc;
   private final Long originalRecoveryActivityId;

   // The session uuid comes before the operation uuid here. The reason is kept as statusDesc, and
   // the activity id is a boxed Long, so it can hold null.
   public CommonRecoveryFailedEvent(String sessionUuid, String operationUuid, 
         String reason, Long originalRecoveryActivityId) {
      this.sessionUuid = sessionUuid;
      this.operationUuid = operationUuid;
      this.statusDesc = reason;
      this.originalRecoveryActivityId = originalRecoveryActivityId;
   }

   public String getOperationUuid() {
      return operationUuid;
   }

   public String getSessionUuid() {
      return sessionUuid;
   }

   public String getStatusDesc() {
      return statusDesc;
   }

   public Long getOriginalRecoveryActivityId() {
      return originalRecoveryActivityId;
   }
}
