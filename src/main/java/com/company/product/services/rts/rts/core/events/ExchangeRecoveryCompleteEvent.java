/*
 * Reports how an Exchange recovery ended. It stores the operation uuid, status and raw reason, and
 * uses the inherited getResult to choose the suffix appended to its title and description keys.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.flr.FlrConstants;

@EventObject(uuid = "8A9E9ED760BBF2D00160BBF380280002", id = "rts.exchange.recovery.complete", isTransient = false,
      supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class ExchangeRecoveryCompleteEvent extends AbstractObjectRecoveryEvent {

   private String operationUuid;
   private FlrConstants.OPERATION_STATUS status;
   private String statusDesc;

   public ExchangeRecoveryCompleteEvent(String operationUuid, FlrConstants.OPERATION_STATUS status, String reason, String backupObjectName) {
      this.operationUuid = operationUuid;
      this.status = status;
      this.statusDesc = reason;
      // getResult throws for any status outside COMPLETED, FAILED and STOPPED, so construction
      // stops before a title is set. The Lang.get value it returns is appended directly to both
      // keys.
      String result = getResult(status);
      setL7Title("activity.recovery.exchange.complete.title." + result);
      setL7Description("activity.recovery.exchange.complete.text." + result, backupObjectName,
            getReason(reason));
   }

   public String getOperationUuid() {
      return operationUuid;
   }

   public FlrConstants.OPERATION_STATUS getStatus() {
      return status;
   }

   public String getStatusDesc() {
      return statusDesc;
   }
}
