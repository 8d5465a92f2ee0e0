/*
 * Removes volatile objects that belong to physical machines and decides which discovery item owns
 * each one. remove decodes the stored JSON into PhysicalVolatileObjectInfo, turns its discovery
 * item id into the owning machine's vid, and hands a listener to the inherited removePluginObject.
 * To reach the plugin, constructEndpointInfo rebuilds connection details from the discovery item's
 * transporter host and its credential. isParentOf matches a parent's discovery item id against the
 * id stored in the object data.
 */
package com.company.product.hypervisors.physical.volatiles;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.api.plugin.plugins.physical.transporter.model.PhysicalTransporterHostInfo;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostServiceException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PhysicalVolatileObjectServiceIntegration extends AbstractVolatileObjectServiceIntegration {

    @Autowired private PhysicalTransporterHostService physicalTransporterHostService;
    @Autowired private IntegrationLocatorService integrationLocatorService;
    @Autowired private PhysicalMachineService physicalMachineService;
    @Autowired private PhysicalDiscoveryItemService physicalDiscoveryItemService;

    /**
     * Names must match the object type strings stored on each VolatileObject, because remove
     * converts them with valueOf.
     */
    public enum SERIALIZED_OBJECT_TYPE {
        PLUGIN_OBJECT,
        GENERIC
    }

    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
        VolatileObject vo = request.getVolatileObject();
        String objectType = vo.getObjectType();

        // valueOf throws IllegalArgumentException for a string that is not one of the two
        // constants, and NullPointerException for null, before any case runs.
        SERIALIZED_OBJECT_TYPE type = SERIALIZED_OBJECT_TYPE.valueOf(objectType);

        // Only PLUGIN_OBJECT is handled; GENERIC leaves the switch and reaches the
        // FeatureNotSupportedException below.
        switch (type) {
            case PLUGIN_OBJECT:
                PhysicalVolatileObjectInfo objectInfo = gson.fromJson(vo.getData(), PhysicalVolatileObjectInfo.class);
                Job job = request.getJob();
                // May be null when the parent is not a VM or the machine cannot be found; the
                // listener accepts a null vid.
                String sourceItemVid = resolvePmVid(vo, objectInfo);

                PhysicalVolatileObjectPluginEventListener listener = new PhysicalVolatileObjectPluginEventListener(
                        EventConstants.SOURCE.VOLATILE_OBJECT, integrationLocatorService, alerter, BasicAccountInfo.createSystem(), job, sourceItemVid, objectInfo.getActivity());
                removePluginObject(vo, objectInfo, listener);
                return;
        }
        throw new FeatureNotSupportedException();
    }

    /**
     * Maps the object's discovery item to the vid of its physical machine, but only when the
     * parent type names a VM. A missing parent type, a null info, a discovery item not found by
     * id, or no machine for that item each leave the result null.
     */
    private String resolvePmVid(VolatileObject vo, PhysicalVolatileObjectInfo objectInfo) {
        String sourceItemVid = null;
        if(vo.getParentTypeId() != null && objectInfo != null) {
            TypeInfo typeinfo = InventoryTypeService.getTypeInfoFromTypeName(vo.getParentTypeId());
            if(InventoryTypeService.isVm(typeinfo)) {
                PhysicalDiscoveryItem di = gr.get(PhysicalDiscoveryItem.class, objectInfo.getDiId());
                if (di != null) {
                    PhysicalMachine pm = physicalMachineService.getByDi(di);
                    if(pm != null) {
                        sourceItemVid = InventoryTypeService.toVid(pm);
                    }
                }
            }
        }
        return sourceItemVid;
    }

    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {
        PhysicalVolatileObjectInfo info = vo.getData() == null ? null : gson.fromJson(vo.getData(), PhysicalVolatileObjectInfo.class);
        boolean isParent = false;
        if(info != null && parent instanceof DiscoveryItemAware) {
            DiscoveryItem discoveryItem = ((DiscoveryItemAware) parent).getDiscoveryItem();
            if(discoveryItem != null) {
                isParent = discoveryItem.getId().equals(info.getDiId());
            }
        }
        return isParent;
    }

    @Override
    protected SupportsVolatileObjectProcessing getService(Plugin plugin) {
        return (SupportsVolatileObjectProcessing) plugin;
    }

    @Override
    protected EndpointInfo constructEndpointInfo(VolatileObject vo, VolatileObjectInfo voInfo) {
        PhysicalDiscoveryItem di = gr.get(PhysicalDiscoveryItem.class, ((PhysicalVolatileObjectInfo) voInfo).getDiId());
        try {
            List<TransporterHost> transporterHosts = physicalTransporterHostService.getTransportersByDi(di);
            if (transporterHosts.size() != 1) {
                return null;
            }

            // The size check above guarantees exactly one host here.
            TransporterHost th = transporterHosts.get(0);
            Credential credential = physicalDiscoveryItemService.getCredentials(di);
            // A credential without a private key is sent as username and password. Otherwise the
            // key text goes as a char array with its key password, and the password itself is not
            // passed.
            if (credential.getPrivateKey() == null) {
                return new PhysicalTransporterHostInfo(
                        di.getName(),
                        di.getHost(),
                        th.getPort(),
                        th.getDataPortRangeStart(),
                        th.getDataPortRangeEnd(),
                        th.getLoadFactor(),
                        credential.getUsername(),
                        credential.getPassword(),
                        TransporterConstants.LOGGING_LEVEL.AUTO,
                        th.getRuntimeInfo().getKeyInBytes(),
                        th.getRuntimeInfo().getFingerprintInBytes(),
                        di.getSshPort(),
                        th.getIsProxyTransporter());
            }

            return new PhysicalTransporterHostInfo(
                        di.getName(),
                        di.getHost(),
                        th.getPort(),
                        th.getDataPortRangeStart(),
                        th.getDataPortRangeEnd(),
                        th.getLoadFactor(),
                        credential.getUsername(),
                        credential.getPrivateKey().toCharArray(),
                        credential.getKeyPassword(),
                        TransporterConstants.LOGGING_LEVEL.AUTO,
                        th.getRuntimeInfo().getKeyInBytes(),
                        th.getRuntimeInfo().getFingerprintInBytes(),
                        di.getSshPort(),
                        th.getIsProxyTransporter());
        } catch (PhysicalTransporterHostServiceException e) {
            // The failure is only printed to standard error; callers get the same null as for a
            // wrong host count.
            e.printStackTrace();
            return null;
        }
    }
}
