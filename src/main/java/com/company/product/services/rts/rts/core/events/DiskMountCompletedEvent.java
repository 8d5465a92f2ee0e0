/*
 * Reports how a disk mount recovery ended. The constructor stores the operation uuid, status and
 * raw reason, then maps the status to a fixed key suffix inline rather than through getResult. It
 * builds the title and description keys from that suffix.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.FlrConstants;

@EventObject(uuid = "8A9E9ED9639784DE016397D001000002", id = "rts.disk.mount.recovery.complete", isTransient = false,
      supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class DiskMountCompletedEvent extends AbstractEvent {

   private String operationUuid;
   private FlrConstants.OPERATION_STATUS status;
   private String statusDesc;

   public DiskMountCompletedEvent(String operationUuid, FlrConstants.OPERATION_STATUS status, String reason, String backupObjectName) {
      this.operationUuid = operationUuid;
      this.status = status;
      this.statusDesc = reason;
      String result;
      // COMPLETED, FAILED and STOPPED give success, fail and stop; for example, FAILED yields
      // activity.recovery.disk.mount.complete.title.fail. Any other status throws
      // FeatureNotSupportedException, and null throws NullPointerException, so no event is built.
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
      setL7Title("activity.recovery.disk.mount.complete.title." + result);
      // The description takes the backup object name and the inherited getReason applied to the
      // reason, while the untouched reason stays in statusDesc.
      setL7Description("activity.recovery.disk.mount.complete.text." + result, backupObjectName,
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
