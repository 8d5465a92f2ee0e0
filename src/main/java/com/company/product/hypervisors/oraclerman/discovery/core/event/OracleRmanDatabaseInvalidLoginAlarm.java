/*
 * Defines a non-transient alarm for an invalid database login on one Oracle RMAN discovery item.
 * Only message keys and the item's id are captured in the constructor; getLParam returns that id
 * and getRParam a class-wide type id, so the event is linked to the item by the pair.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.event;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "B9ADEFDC761A4C25F93126CB53A6F004", id = "oracle.rman.discovery.database.invalid.login", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class OracleRmanDatabaseInvalidLoginAlarm extends AbstractEvent implements ParameterAware {

  private Long         lParam;

  private static Long  rParam = OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM.getTypeUuid();

  public OracleRmanDatabaseInvalidLoginAlarm(OracleRmanDiscoveryItem di) {
    this.setL7Title("oracle.rman.event.di.update.failed.title");
    // Neither key takes arguments, so the message does not name the item; the link lives only in
    // the parameters.
    this.setL7Description("oracle.rman.event.di.update.failed.text6");
    this.lParam = di.getId();
  }

  @Override
  public Long getLParam() {
    return this.lParam;
  }

  @Override
  public Long getRParam() {
    return rParam;
  }
}
