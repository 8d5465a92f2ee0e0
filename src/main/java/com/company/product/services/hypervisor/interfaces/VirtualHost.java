/*
 * Host details: hypervisor type, licensing, CPU counts, connection port, addresses and mount
 * credentials.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;

import org.joda.time.DateTime;

public interface VirtualHost extends Identifiable, Hierarchical, IdentifiableUuid {
    CommonConstants.HvType getHvType();
    LicensedUnitIdentifier getLicensedUnitIdentifier();
    Integer getSocketCount();
    Integer getCoreCount();
    DateTime getUpdated();
    Integer getConnectionPort();
    String[] getAddresses();
    HostMountCredential getHostMountCredential();
}
