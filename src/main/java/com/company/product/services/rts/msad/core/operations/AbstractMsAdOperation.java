/*
 * Looks up a session context in the inherited ephemeralDataService, and uses
 * "ITEM_RECOVERY_SERVICE" as the source when the caller gives only a session UUID.
 */
package com.company.product.services.rts.msad.core.operations;

import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;

public abstract class AbstractMsAdOperation extends AbstractItemRecoveryOperation {

  public <T> T getSessionContext(String sessionUuid) {
    return getSessionContext("ITEM_RECOVERY_SERVICE", sessionUuid);
  }

  public <T> T getSessionContext(String source, String sessionUuid) {
    return ephemeralDataService.get(source, sessionUuid);
  }
}
