/*
 * Builds the plugin-side description objects from VMware inventory and transporter records. Static
 * methods translate between the inventory's VmwareConstants.TYPE and the plugin's Constants.TYPE.
 * Instance methods copy connection details from a discovery item into host infos. They then add
 * either the target's type and UUID, or the transporter's network settings and key material.
 */
package com.company.product.hypervisors.vmware.plugin;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

/**
 * Turns VMware inventory objects into the host and transporter infos the plugin works with.
 */
@Service
public class VmwarePluginDtoHelperService {

    /**
     * Types map one-to-one with toVmwareType; a type the plugin does not know throws
     * FeatureNotSupportedException.
     */
    public static Constants.TYPE toPluginType(VmwareConstants.TYPE type) {
        // Switching on a null type throws NullPointerException before any case is tried.
        switch (type) {
            case VM: return Constants.TYPE.VM;
            case VMWARE_SNAPSHOT: return Constants.TYPE.SNAPSHOT;
            case VMWARE_ESX: return Constants.TYPE.ESX_HOST;
            case VMWARE_CLUSTER: return Constants.TYPE.CLUSTER;
            case VMWARE_RESOURCE_POOL: return Constants.TYPE.RESOURCE_POOL;
            default: throw new FeatureNotSupportedException("unknown type " + type);
        }
    }

    /**
     * Returns the VmwareConstants.TYPE constant through its HasTypeId interface, so callers that
     * need the enum must cast.
     */
    public static HasTypeId toVmwareType(Constants.TYPE type) {
        switch (type) {
            case VM: return VmwareConstants.TYPE.VM;
            case SNAPSHOT: return VmwareConstants.TYPE.VMWARE_SNAPSHOT;
            case ESX_HOST: return VmwareConstants.TYPE.VMWARE_ESX;
            case CLUSTER: return VmwareConstants.TYPE.VMWARE_CLUSTER;
            case RESOURCE_POOL: return VmwareConstants.TYPE.VMWARE_RESOURCE_POOL;
            default: throw new FeatureNotSupportedException("unknown type " + type);
        }
    }

    /**
     * Copies the name, address, port and credentials from the discovery item; the last flag tells
     * whether its licence editions include the free ESX licence, as judged by VmwareUtils.
     */
    public VmwareHypervisorHostInfo toPluginType(VmwareDiscoveryItem di) {
        return new VmwareHypervisorHostInfo(di.getName(), di.getHost(), di.getPort(), di.getUsername(), di.getPassword(),
                VmwareUtils.hasEsxFreeLicense(di.getLicenseEditions()));
    }

    /**
     * The target of a job (a host, cluster or pool) with the connection of its discovery item; the
     * plugin knows the target by its UUID.
     */
    public TargetHostInfo toPluginType(Identifiable targetLu, VmwareDiscoveryItem di) {
        // The type name comes from InventoryTypeService's type info for the instance. A name that
        // is not a VmwareConstants.TYPE constant throws here, and a type with no plugin
        // counterpart throws FeatureNotSupportedException on the next line.
        VmwareConstants.TYPE type = VmwareConstants.TYPE.valueOf(InventoryTypeService.getTypeInfoFromInstance(targetLu).getTypeName());
        // The target must implement IdentifiableUuid, or the cast throws ClassCastException; host,
        // port and credentials come from the discovery item, not from the target.
        return new TargetHostInfo(targetLu.getName(), di.getHost(), di.getPort(), di.getUsername(), di.getPassword(),
                VmwareUtils.hasEsxFreeLicense(di.getLicenseEditions()), toPluginType(type), ((IdentifiableUuid) targetLu).getUuid());
    }

    /**
     * hostInfo and vm may be null; a null vm gives no VM identifier.
     */
    public VmwareTransporterHostInfo toPluginType(TransporterHost transporterHost, @N VmwareHypervisorHostInfo hostInfo, @N VirtualMachine vm) {
        // The transporter's runtime info must be present, because its key and fingerprint bytes
        // are read from it directly; a null proxy flag counts as false.
        return new VmwareTransporterHostInfo(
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
                Boolean.TRUE.equals(transporterHost.getIsProxyTransporter()));
    }
}
