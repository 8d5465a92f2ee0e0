/*
 * Defines a non-transient alarm marking an Oracle RMAN discovery item whose database is not
 * supported. Construction reads the item's SID and id, so the item must be non-null; afterwards
 * the alarm holds only the id, returned by getLParam, while getRParam returns a static type id.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.event;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "B9ADEFDC761A4C25F93126CB53A6F005", id = "oracle.rman.discovery.discovery.item.database.not.supported", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class OracleRmanDatabaseNotSupportedAlarm extends AbstractEvent implements ParameterAware {

  private Long         lParam;

  // Initialized once at class load from the discovery-item type constant and never reassigned.
  private static Long  rParam = OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM.getTypeUuid();

  public OracleRmanDatabaseNotSupportedAlarm(OracleRmanDiscoveryItem di) {
    this.setL7Title("oracle.rman.event.di.update.version.unsupported.title", new Object[] { di.getDatabaseSid() });
    this.setL7Description("oracle.rman.event.di.update.version.unsupported.text");
    // Only the id is kept, not the item itself.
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
