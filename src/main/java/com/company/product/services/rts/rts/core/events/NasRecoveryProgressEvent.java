/*
 * Reports NAS recovery progress as a recovered item count. Each call to setRecoveredItem,
 * including the one in the constructor, stores the count and rebuilds the description with the
 * backup object name and that count.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9ED760BBF2D00160BBF47AS90005", id = "rts.nas.recovery.progress", isTransient = true,
      supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class NasRecoveryProgressEvent extends AbstractEvent {

   private String operationUuid;
   private String backupObjectName;
   // volatile makes a count written by one thread visible to others calling getRecoveredItem. The
   // description update in the setter is a separate write.
   private volatile long recoveredItem;

   public NasRecoveryProgressEvent(String operationUuid, long recoveredItem, String backupObjectName) {
      this.operationUuid = operationUuid;
      // backupObjectName has to be assigned before setRecoveredItem runs, because that call puts
      // it in the description. Reversing the order would pass null there.
      this.backupObjectName = backupObjectName;
      setL7Title("activity.recovery.nas.progress.title");
      setRecoveredItem(recoveredItem);
   }

   public String getOperationUuid() {
      return operationUuid;
   }

   public void setRecoveredItem(long recoveredItem) {
      this.recoveredItem = recoveredItem;
      setL7Description("activity.recovery.nas.progress.text", backupObjectName, recoveredItem);
   }

   public long getRecoveredItem() {
      return recoveredItem;
   }

}
