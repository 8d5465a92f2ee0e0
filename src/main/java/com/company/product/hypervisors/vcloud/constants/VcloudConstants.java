/*
 * Central vCloud constants: the hypervisor type, the inventory type enum and fixed groups of type
 * names. TYPE gives each kind of discovered vCloud object a string value, a numeric type id and a
 * name. getByClass maps model entities to their TYPE. The static sets built at the end group those
 * names so callers can test a type name by membership.
 */
package com.company.product.hypervisors.vcloud.constants;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualNic;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

/**
 * Holder for shared vCloud constants and enums. It has no instances, so every member is static.
 */
public final class VcloudConstants {

  /**
   * Every vCloud entity that reports a hypervisor type returns this value, as Host and Vapp do.
   */
  public static final CommonConstants.HvType HV_TYPE = CommonConstants.HvType.VCLOUD;

  private VcloudConstants() {
  }

  /**
   * The value strings are the same as the constant names; the type id is derived from the value.
   */
  public static enum TYPE implements HasTypeId {
    VCLOUD_DISCOVERY_ITEM("VCLOUD_DISCOVERY_ITEM"),
    VCLOUD_DIRECTOR("VCLOUD_DIRECTOR"),
    VCLOUD_VC("VCLOUD_VC"),
    VCLOUD_ORG("VCLOUD_ORG"),
    VCLOUD_VDC("VCLOUD_VDC"),
    VCLOUD_VAPP("VCLOUD_VAPP"),
    VCLOUD_VM("VCLOUD_VM"),
    VCLOUD_HOST("VCLOUD_HOST"),
    VCLOUD_DATASTORE("VCLOUD_DATASTORE"),
    VCLOUD_VAPP_NETWORK("VCLOUD_VAPP_NETWORK"),
    VCLOUD_VDC_NETWORK("VCLOUD_VDC_NETWORK"),
    VCLOUD_VDC_STORAGE_PROFILE("VCLOUD_VDC_STORAGE_PROFILE"),
    VCLOUD_VIRTUAL_DISK("VCLOUD_VIRTUAL_DISK"),
    VCLOUD_VIRTUAL_NIC("VCLOUD_VIRTUAL_NIC"),
    VCLOUD_VAPP_STORAGE("VCLOUD_VAPP_STORAGE"),
    VCLOUD_SNAPSHOT("VCLOUD_SNAPSHOT"),
    VCLOUD_BACKUP_OBJECT_PHY("VCLOUD_BACKUP_OBJECT_PHY");

    /**
     * Holds the string passed to the constructor; toString, getValue, equals(String) and
     * getTypeUuid all read this field rather than name().
     */
    private final String value;

    private TYPE(String value) {
      this.value = value;
    }

    public String toString() {
      return value;
    }

    public String getValue() {
      return value;
    }

    /**
     * Overloads equals, so TYPE.VCLOUD_VM.equals("VCLOUD_VM") is true.
     */
    public boolean equals(String val) {
      return value.equals(val);
    }

    @Override
    public Long getTypeUuid() {
      // The id is the String hash of the value widened to long, so it depends only on the
      // characters of the value: renaming a value changes the id of that type.
      return (long) this.value.hashCode();
    }

    @Override
    public String getTypeName() {
      // Returns the constant name, not the value; the two strings are the same for every constant
      // here, so either can be used in the sets below.
      return this.name();
    }

    /**
     * The first instanceof match wins; an unlisted object throws FeatureNotSupportedException.
     */
    public static TYPE getByClass(Object o) {
      // The instanceof chain is checked top to bottom, so a subclass must be tested before any
      // listed supertype. A null argument fails every test and throws. VCLOUD_DISCOVERY_ITEM,
      // VCLOUD_VAPP_STORAGE, VCLOUD_SNAPSHOT and VCLOUD_BACKUP_OBJECT_PHY have no branch, so they
      // are never returned from here.
      if (o instanceof VirtualCenter) {
        return VCLOUD_VC;
      } else if (o instanceof VcloudDirector) {
        return VCLOUD_DIRECTOR;
      } else if (o instanceof Organization) {
        return VCLOUD_ORG;
      } else if (o instanceof VirtualDatacenter) {
        return VCLOUD_VDC;
      } else if (o instanceof Vapp) {
        return VCLOUD_VAPP;
      } else if (o instanceof VirtualMachine) {
        return VCLOUD_VM;
      } else if (o instanceof Host) {
        return VCLOUD_HOST;
      } else if (o instanceof Datastore) {
        return VCLOUD_DATASTORE;
      } else if (o instanceof VdcStorageProfile) {
        return VCLOUD_VDC_STORAGE_PROFILE;
      } else if (o instanceof VappNetwork) {
        return VCLOUD_VAPP_NETWORK;
      } else if (o instanceof VdcNetwork) {
        return VCLOUD_VDC_NETWORK;
      } else if (o instanceof VirtualDisk) {
        return VCLOUD_VIRTUAL_DISK;
      } else if (o instanceof VirtualNic) {
        return VCLOUD_VIRTUAL_NIC;
      } else {
        throw new FeatureNotSupportedException();
      }
    }
  }

  /**
   * The groups below hold type names from getTypeName, so they match strings such as
   * "VCLOUD_VIRTUAL_DISK", not TYPE constants.
   */
  public static final Set<String> VIRTUAL_DISKS = CollectionUtils.set(
    TYPE.VCLOUD_VIRTUAL_DISK.getTypeName()
  );
  public static final Set<String> VIRTUAL_NICS = CollectionUtils.set(
    TYPE.VCLOUD_VIRTUAL_NIC.getTypeName()
  );
  /**
   * Both datastores and vDC storage profiles count as storages.
   */
  public static final Set<String> STORAGES = CollectionUtils.set(
    TYPE.VCLOUD_DATASTORE.getTypeName(),
    TYPE.VCLOUD_VDC_STORAGE_PROFILE.getTypeName()
  );
  /**
   * Both vApp networks and vDC networks count as networks.
   */
  public static final Set<String> NETWORKS = CollectionUtils.set(
    TYPE.VCLOUD_VAPP_NETWORK.getTypeName(),
    TYPE.VCLOUD_VDC_NETWORK.getTypeName()
  );
  public static final Set<String> VMS = CollectionUtils.set(
    TYPE.VCLOUD_VM.getTypeName()
  );
  public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(
    TYPE.VCLOUD_DISCOVERY_ITEM.getTypeName()
  );
}
