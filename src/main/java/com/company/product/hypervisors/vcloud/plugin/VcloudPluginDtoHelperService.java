/*
 * Translates between the vCloud module's own models and the data types sent to the plugin. Two
 * static switches map each vCloud type constant to its plugin type and back. The overloads named
 * toPluginType build connection details for a vCenter, a discovery item or a stored host info.
 * They also build transporter host details for a transporter with an optional VM, and target host
 * details for a target inventory object.
 */
package com.company.product.hypervisors.vcloud.plugin;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.api.plugin.plugins.vcloud.common.Constants;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vcloud.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vcloud.transporter.model.VcloudTransporterHostInfo;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenterHostInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

@Service
public class VcloudPluginDtoHelperService {
  /**
   * Maps by matching name across the fifteen constants listed. Any other constant throws
   * FeatureNotSupportedException, and a null type throws NullPointerException at the switch. A new
   * vCloud type must be added here and in toVcloudType to keep the two mappings inverse.
   */
  public static Constants.TYPE toPluginType(VcloudConstants.TYPE type) {
    switch (type) {
      case VCLOUD_VC: return Constants.TYPE.VC;
      case VCLOUD_VM: return Constants.TYPE.VM;
      case VCLOUD_DATASTORE: return Constants.TYPE.DATASTORE;
      case VCLOUD_DIRECTOR: return Constants.TYPE.DIRECTOR;
      case VCLOUD_HOST: return Constants.TYPE.HOST;
      case VCLOUD_ORG: return Constants.TYPE.ORG;
      case VCLOUD_VAPP: return Constants.TYPE.VAPP;
      case VCLOUD_VAPP_NETWORK: return Constants.TYPE.VAPP_NETWORK;
      case VCLOUD_VAPP_STORAGE: return Constants.TYPE.VAPP_STORAGE;
      case VCLOUD_VDC: return Constants.TYPE.VDC;
      case VCLOUD_VDC_NETWORK: return Constants.TYPE.VDC_NETWORK;
      case VCLOUD_VDC_STORAGE_PROFILE: return Constants.TYPE.VDC_STORAGE_PROFILE;
      case VCLOUD_VIRTUAL_DISK: return Constants.TYPE.VIRTUAL_DISK;
      case VCLOUD_VIRTUAL_NIC: return Constants.TYPE.VIRTUAL_NIC;
      case VCLOUD_SNAPSHOT: return Constants.TYPE.SNAPSHOT;
      default: throw new FeatureNotSupportedException("unknown type " + type);
    }
  }

  /**
   * Inverse of the mapping above over the same fifteen constants, e.g. VDC gives VCLOUD_VDC, which
   * maps back to VDC. The result is typed as HasTypeId, so callers get the shared type-id view
   * rather than the enum.
   */
  public static HasTypeId toVcloudType(Constants.TYPE type) {
    HasTypeId result;
    switch (type) {
      case VC:
        result = VcloudConstants.TYPE.VCLOUD_VC;
        break;
      case VM:
        result = VcloudConstants.TYPE.VCLOUD_VM;
        break;
      case DIRECTOR:
        result = VcloudConstants.TYPE.VCLOUD_DIRECTOR;
        break;
      case HOST:
        result = VcloudConstants.TYPE.VCLOUD_HOST;
        break;
      case ORG:
        result = VcloudConstants.TYPE.VCLOUD_ORG;
        break;
      case VAPP:
        result = VcloudConstants.TYPE.VCLOUD_VAPP;
        break;
      case VAPP_NETWORK:
        result = VcloudConstants.TYPE.VCLOUD_VAPP_NETWORK;
        break;
      case VAPP_STORAGE:
        result = VcloudConstants.TYPE.VCLOUD_VAPP_STORAGE;
        break;
      case VDC:
        result = VcloudConstants.TYPE.VCLOUD_VDC;
        break;
      case DATASTORE:
        result = VcloudConstants.TYPE.VCLOUD_DATASTORE;
        break;
      case VDC_NETWORK:
        result = VcloudConstants.TYPE.VCLOUD_VDC_NETWORK;
        break;
      case VDC_STORAGE_PROFILE:
        result = VcloudConstants.TYPE.VCLOUD_VDC_STORAGE_PROFILE;
        break;
      case VIRTUAL_DISK:
        result = VcloudConstants.TYPE.VCLOUD_VIRTUAL_DISK;
        break;
      case VIRTUAL_NIC:
        result = VcloudConstants.TYPE.VCLOUD_VIRTUAL_NIC;
        break;
      case SNAPSHOT:
        result = VcloudConstants.TYPE.VCLOUD_SNAPSHOT;
        break;
      default:
        throw new FeatureNotSupportedException("unknown type " + type);
    }
    return result;
  }

  /**
   * Identity overload that lets callers pass an already converted host info through the same
   * toPluginType call as the model types.
   */
  public VcloudHypervisorHostInfo toPluginType(VcloudHypervisorHostInfo hostInfo) {
    return hostInfo;
  }

  /**
   * The stored host value fills both of the first two constructor arguments; port and credentials
   * are copied as they are.
   */
  public VcloudHypervisorHostInfo toPluginType(VirtualCenterHostInfo hostInfo) {
    return new VcloudHypervisorHostInfo(
        hostInfo.getHost(), hostInfo.getHost(),
        hostInfo.getPort(), hostInfo.getUsername(), hostInfo.getPassword());
  }

  /**
   * Same layout as above, taken from a discovery item.
   */
  public VcloudHypervisorHostInfo toPluginType(VcloudDiscoveryItem di) {
    return new VcloudHypervisorHostInfo(
        di.getHost(), di.getHost(),
        di.getPort(), di.getUsername(), di.getPassword());
  }

  /**
   * Both name arguments take the vCenter's short host name.
   */
  public VcloudHypervisorHostInfo toPluginType(VirtualCenter vc) {
    return new VcloudHypervisorHostInfo(
        vc.getShortHostName(), vc.getShortHostName(),
        vc.getPort(), vc.getUsername(), vc.getPassword());
  }

  /**
   * hostInfo and vm may be null: a null VM yields a null plugin identifier, and hostInfo is passed
   * on as given. The transporter and its runtime info must be non-null, since both are
   * dereferenced. The logging level is converted to the transporter constant enum through
   * DtoHelperService.convertTo.
   */
  public static VcloudTransporterHostInfo toPluginType(TransporterHost transporterHost,
                                                       @N VcloudHypervisorHostInfo hostInfo,
                                                       @N VirtualMachine vm) {
    return new VcloudTransporterHostInfo(
        transporterHost.getName(),
        vm == null ? null : vm.getPluginIdentifier(),
        hostInfo,
        transporterHost.getHost(),
        transporterHost.getPort(),
        transporterHost.getDataPortRangeStart(),
        transporterHost.getDataPortRangeEnd(),
        transporterHost.getLoadFactor(),
        DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
        transporterHost.getRuntimeInfo().getKeyInBytes(),
        transporterHost.getRuntimeInfo().getFingerprintInBytes(),
        (boolean) transporterHost.getIsProxyTransporter()
    );
  }

    /**
     * Same field order as the overload above, but it accepts the generic HostInfo and the shared
     * VirtualMachine interface; a change to one should be mirrored in the other.
     */
    public static VcloudTransporterHostInfo toPluginType(TransporterHost transporterHost,
                                                         @N HostInfo hostInfo,
                                                         @N com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
        return new VcloudTransporterHostInfo(
                transporterHost.getName(),
                vm == null ? null : vm.getPluginIdentifier(),
                hostInfo,
                transporterHost.getHost(),
                transporterHost.getPort(),
                transporterHost.getDataPortRangeStart(),
                transporterHost.getDataPortRangeEnd(),
                transporterHost.getLoadFactor(),
                DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()),
                transporterHost.getRuntimeInfo().getKeyInBytes(),
                transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                (boolean) transporterHost.getIsProxyTransporter()
        );
    }

  /**
   * Resolves the target's type from its inventory type info and maps it by name. For example, a
   * type name of VCLOUD_ORG becomes VCLOUD_ORG and then ORG. A name that is not a
   * VcloudConstants.TYPE constant makes valueOf throw IllegalArgumentException.
   */
  public static TargetHostInfo toPluginType(Identifiable targetLu, VcloudDiscoveryItem di) {
    TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(targetLu);
    // A virtual datacenter connects through its own vCenter, using the short host name, and is
    // identified by its getResourcePoolMorId value; the discovery item is not used in this branch.
    if (targetLu instanceof VirtualDatacenter) {
      VirtualCenter vc = ((VirtualDatacenter) targetLu).getVirtualCenter();
      return new TargetHostInfo(
          vc.getShortHostName(), vc.getShortHostName(),
          vc.getPort(), vc.getUsername(), vc.getPassword(),
          VcloudPluginDtoHelperService.toPluginType(
              VcloudConstants.TYPE.valueOf(typeInfo.getTypeName())),
          ((VirtualDatacenter) targetLu).getResourcePoolMorId()
      );
    } else {
      // Any other target takes its name from itself and its connection details from the discovery
      // item. It must implement IdentifiableUuid, or the cast throws ClassCastException; its UUID
      // becomes the identifier.
      return new TargetHostInfo(
          targetLu.getName(), di.getHost(),
          di.getPort(), di.getUsername(), di.getPassword(),
          VcloudPluginDtoHelperService.toPluginType(
              VcloudConstants.TYPE.valueOf(typeInfo.getTypeName())),
          ((IdentifiableUuid) targetLu).getUuid()
      );
    }
  }
}
