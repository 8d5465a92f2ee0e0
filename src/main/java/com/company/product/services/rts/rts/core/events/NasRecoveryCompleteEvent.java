/*
 * Reports how a NAS recovery ended. It stores the operation uuid, status and raw reason, and
 * appends the inherited getResult value to its title and description keys.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.flr.FlrConstants;

@EventObject(uuid = "8A9E9ED760BBF2D00160BBF3802800032", id = "rts.nas.recovery.complete", isTransient = false,
      supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class NasRecoveryCompleteEvent extends AbstractObjectRecoveryEvent {

   private String operationUuid;
   private FlrConstants.OPERATION_STATUS status;
   private String statusDesc;

   public NasRecoveryCompleteEvent(String operationUuid, FlrConstants.OPERATION_STATUS status, String reason, String backupObjectName) {
      this.operationUuid = operationUuid;
      this.status = status;
      this.statusDesc = reason;
      // Statuses outside COMPLETED, FAILED and STOPPED make getResult throw, so no event is built.
      // For a valid status, its Lang.get text becomes the suffix of both keys.
      String result = getResult(status);
      setL7Title("activity.recovery.nas.complete.title." + result);
      setL7Description("activity.recovery.nas.complete.text." + result, backupObjectName,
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
