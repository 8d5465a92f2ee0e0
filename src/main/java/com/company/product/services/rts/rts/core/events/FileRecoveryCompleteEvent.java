/*
 * Reports how a file recovery ended. The constructor stores the operation uuid, status and raw
 * reason, maps the status inline to a fixed key suffix rather than calling getResult, and builds
 * the title and description keys from it.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.FlrConstants;

@EventObject(uuid = "2C90942C5EE248F8015EE263D8C60001", id = "rts.file.recovery.complete", isTransient = false,
      supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class FileRecoveryCompleteEvent extends AbstractEvent {

   private String operationUuid;
   private FlrConstants.OPERATION_STATUS status;
   private String statusDesc;

   public FileRecoveryCompleteEvent(String operationUuid, FlrConstants.OPERATION_STATUS status, String reason, String backupObjectName) {
      this.operationUuid = operationUuid;
      this.status = status;
      this.statusDesc = reason;
      String result;
      // COMPLETED, FAILED and STOPPED give success, fail and stop; for example, STOPPED yields
      // activity.recovery.file.complete.title.stop. Any other status throws
      // FeatureNotSupportedException, and null throws NullPointerException.
      switch (status) {
         case COMPLETED:
            result = "success";
            break;
         case FAILED:
            result = "fail";
            break;
         case STOPPED:
            result = "stop";
            break;
         default:
            throw new FeatureNotSupportedException("unsupported status: " + status);
      }
      setL7Title("activity.recovery.file.complete.title." + result);
      // The description arguments are the backup object name and the inherited getReason applied
      // to the reason.
      setL7Description("activity.recovery.file.complete.text." + result, backupObjectName, getReason(reason));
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
