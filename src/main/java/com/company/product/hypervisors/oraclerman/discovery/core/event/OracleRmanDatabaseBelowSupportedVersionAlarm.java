/*
 * Defines a non-transient alarm about an unsupported database version, tied to one Oracle RMAN
 * discovery item. The constructor sets localized title and description keys and records the item's
 * id, which the ParameterAware getters then return as the left parameter beside a fixed type id on
 * the right.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.event;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "B9ADEFDC761A4C25F93126CB53A6F007", id = "oracle.rman.discovery.database.version.below.supported", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class OracleRmanDatabaseBelowSupportedVersionAlarm extends AbstractEvent implements ParameterAware {

  private Long         lParam;

  // Static, so every instance reports the same type id, resolved once when the class loads.
  private static Long  rParam = OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM.getTypeUuid();

  public OracleRmanDatabaseBelowSupportedVersionAlarm(OracleRmanDiscoveryItem di) {
    // The database SID fills the title's message argument.
    this.setL7Title("oracle.rman.event.di.update.version.unsupported.title", new Object[] { di.getDatabaseSid() });
    this.setL7Description("oracle.rman.event.di.update.version.unsupported.text");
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
