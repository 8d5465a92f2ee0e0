/*
 * Maps an operation status to the Lang.get text of a fixed message key for recovery completion
 * events, whose constructors call getResult and append the text to their own title and description
 * keys.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.i18n.Lang;

public abstract class AbstractObjectRecoveryEvent extends AbstractEvent {

   protected String getResult(FlrConstants.OPERATION_STATUS status) {
      String key;
      switch (status) {
         case COMPLETED:
            key = "services.rts.event.operation.success";
            break;
         case FAILED:
            key = "services.rts.event.operation.failed";
            break;
         case STOPPED:
            key = "services.rts.event.operation.stopped";
            break;
         default:
            // Statuses other than COMPLETED, FAILED and STOPPED throw here, so the calling
            // subclass constructor fails too. A null status throws NullPointerException at the
            // switch instead.
            throw new FeatureNotSupportedException("unsupported status: " + status);
      }
      return Lang.get(key);
   }
}
