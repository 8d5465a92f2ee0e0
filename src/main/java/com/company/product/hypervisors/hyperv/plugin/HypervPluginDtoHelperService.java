/*
 * Converts between Hyper-V inventory types and plugin-side types, and builds the host and
 * transporter descriptors the plugin layer takes. The two static type mappings are inverses over
 * the same five kinds (VM, host, reference point, snapshot, disk), so a new kind must be added to
 * both switches. The instance methods take connection data from a discovery item and the address
 * and version from a host.
 */
package com.company.product.hypervisors.hyperv.plugin;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.hyperv.common.Constants;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

@Service
public class HypervPluginDtoHelperService
{
    public static PluginConstants.PluginType toPluginType(HypervConstants.TYPE type)
    {
        PluginConstants.PluginType result;
        // Any other HypervConstants.TYPE throws FeatureNotSupportedException. For example,
        // HYPERV_DISK maps to Constants.TYPE.VDISK, and toHypervType maps that back to
        // HYPERV_DISK.
        switch (type)
        {
        case HYPERV_VM:
            result = Constants.TYPE.VM;
            break;
        case HYPERV_HOST:
            result = Constants.TYPE.HOST;
            break;
        case HYPERV_REFERENCE_POINT:
            result = Constants.TYPE.REFERENCE_POINT;
            break;
        case HYPERV_SNAPSHOT:
            result = Constants.TYPE.SNAPSHOT;
            break;
        case HYPERV_DISK:
            result = Constants.TYPE.VDISK;
            break;
        default:
            throw new FeatureNotSupportedException("unknown type " + type);
        }
        return result;
    }

    /**
     * Reverses the mapping above and returns the Hyper-V type as HasTypeId. Plugin types outside
     * the five handled ones throw FeatureNotSupportedException.
     */
    public static HasTypeId toHypervType(Constants.TYPE type)
    {
        HasTypeId result;
        switch (type)
        {
        case VM:
            result = HypervConstants.TYPE.HYPERV_VM;
            break;
        case HOST:
            result = HypervConstants.TYPE.HYPERV_HOST;
            break;
        case REFERENCE_POINT:
            result = HypervConstants.TYPE.HYPERV_REFERENCE_POINT;
            break;
        case SNAPSHOT:
            result = HypervConstants.TYPE.HYPERV_SNAPSHOT;
            break;
        case VDISK:
            result = HypervConstants.TYPE.HYPERV_DISK;
            break;
        default:
            throw new FeatureNotSupportedException("unknown type " + type);
        }
        return result;
    }

    /**
     * Copies the transporter's name, address, port, data port range, load factor and proxy flag.
     * It converts the logging level to the transporter enum through DtoHelperService and takes the
     * key and fingerprint bytes from the runtime info, which therefore must be non-null.
     */
    public static TransporterHostInfo toPluginType(TransporterHost transporterHost)
    {
        return new TransporterHostInfo(transporterHost.getName(), transporterHost.getHost(), transporterHost.getPort(), transporterHost.getDataPortRangeStart(), transporterHost.getDataPortRangeEnd(),
                transporterHost.getLoadFactor(), DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()), transporterHost.getRuntimeInfo().getKeyInBytes(), transporterHost
                        .getRuntimeInfo().getFingerprintInBytes(), Boolean.valueOf(transporterHost.getIsProxyTransporter()));
    }

    /**
     * The host's name-or-IP fills the first two arguments, while port and credentials come from
     * the discovery item. The last argument is passed as null.
     */
    public HypervHypervisorHostInfo toPluginType(HypervDiscoveryItem di, HypervHost host)
    {
        return new HypervHypervisorHostInfo(host.getHostNameOrIp(), host.getHostNameOrIp(), di.getPort(), di.getUsername(), di.getPassword(), null);
    }

    /**
     * Carries the same connection data as toPluginType, plus the plugin HOST type and the host's
     * version.
     */
    public TargetHostInfo toPluginTargetHostType(HypervDiscoveryItem di, HypervHost host)
    {
        return new TargetHostInfo(host.getHostNameOrIp(), host.getHostNameOrIp(), di.getPort(), di.getUsername(), di.getPassword(), com.company.product.api.plugin.plugins.hyperv.common.Constants.TYPE.HOST, host.getVersion());
    }
}
