/*
 * Defines a non-transient alarm raised when an Oracle RMAN discovery item's operating system is
 * not supported. Its constructor stores localized text keys and the item's id, and the
 * ParameterAware getters return that id and a class-wide type id, which together identify the item
 * the alarm concerns.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.event;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "B9ADEFDC761A4C25F93126CB53A6F005", id = "oracle.rman.discovery.discovery.item.os.not.supported", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class OracleRmanOsNotSupportedAlarm extends AbstractEvent implements ParameterAware {

  private Long         lParam;

  private static Long  rParam = OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM.getTypeUuid();

  public OracleRmanOsNotSupportedAlarm(OracleRmanDiscoveryItem di) {
    this.setL7Title("oracle.rman.event.di.update.failed.title");
    // No message arguments are given, so the text is fixed and carries no item details.
    this.setL7Description("oracle.rman.event.di.update.failed.text3");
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
