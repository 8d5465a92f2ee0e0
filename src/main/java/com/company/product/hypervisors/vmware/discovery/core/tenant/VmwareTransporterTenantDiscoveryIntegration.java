/*
 * Copies a transporter host's VMware deployment details from the master tenant into a tenant's
 * local host, then points the copied references at the tenant's own inventory entities.
 * cloneExtraInfo and updateExtraInfo both fill a local VmwareDeploymentInfo through
 * updateVmwareDeploymentInfo. That method turns each referenced cluster, ESX host, datastore,
 * network and VM into a bare placeholder that carries only the master entity's vid, and copies the
 * network and credential fields. updateEntityRelationship then replaces each placeholder with the
 * tenant entity whose masterTenantVid matches. It therefore expects local to already hold filled
 * deployment info, which both copy methods guarantee by always leaving a non-null object.
 */
package com.company.product.hypervisors.vmware.discovery.core.tenant;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.hypervisor.core.integration.AbstractTransporterTenantDiscoveryIntegration;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

@Service
public class VmwareTransporterTenantDiscoveryIntegration extends AbstractTransporterTenantDiscoveryIntegration {

    @Override
    public TransporterHostDto.TYPE getType() {
        return TransporterHostDto.TYPE.VMWARE;
    }

    @Override
    protected void cloneExtraInfo(final TransporterHost master, final TransporterHost local) {
        // A fresh object is built so the local host never shares the master's instance; if the
        // master has no info, the helper returns early and local gets an empty object rather than
        // null.
        final VmwareDeploymentInfo vmwareDeploymentInfoLocal = new VmwareDeploymentInfo();
        updateVmwareDeploymentInfo(master.getVmwareDeploymentInfo(), vmwareDeploymentInfoLocal);
        local.setVmwareDeploymentInfo(vmwareDeploymentInfoLocal);
    }

    @Override
    protected void updateExtraInfo(final TransporterHost master, final TransporterHost local) {
        // An existing local object is updated in place, so a reference that is null on the master
        // keeps its old local value instead of being cleared.
        if (local.getVmwareDeploymentInfo() == null) {
            local.setVmwareDeploymentInfo(new VmwareDeploymentInfo());
        }
        updateVmwareDeploymentInfo(master.getVmwareDeploymentInfo(), local.getVmwareDeploymentInfo());
    }

    @Override
    protected void updateEntityRelationship(final TransporterHost local, final String tenantUuid) throws Exception {
        // The lookups run in a RunAsClosure executed with runAsSystem for tenantUuid; execute
        // returns null because only its changes to local's deployment info matter.
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                VmwareDeploymentInfo vmwareDeploymentInfo = local.getVmwareDeploymentInfo();
                // Each non-null reference here is a placeholder from updateVmwareDeploymentInfo
                // holding just masterTenantVid. For example, a cluster placeholder with
                // masterTenantVid X is replaced by the Cluster whose masterTenantVid attribute is
                // X, and the same lookup repeats below for the ESX host, datastore, network and
                // VM.
                if (vmwareDeploymentInfo.getCluster() != null) {
                    vmwareDeploymentInfo.setCluster(gr.getSingleByAttribute(Cluster.class, null,
                                                                            "masterTenantVid",
                                                                            vmwareDeploymentInfo.getCluster()
                                                                                    .getMasterTenantVid()));
                }
                if (vmwareDeploymentInfo.getEsxHost() != null) {
                    vmwareDeploymentInfo.setEsxHost(gr.getSingleByAttribute(EsxHost.class, null,
                                                                            "masterTenantVid",
                                                                            vmwareDeploymentInfo.getEsxHost()
                                                                                    .getMasterTenantVid()));
                }
                if (vmwareDeploymentInfo.getDatastore() != null) {
                    vmwareDeploymentInfo.setDatastore(gr.getSingleByAttribute(Datastore.class, null,
                                                                              "masterTenantVid",
                                                                              vmwareDeploymentInfo.getDatastore()
                                                                                      .getMasterTenantVid()));
                }
                if (vmwareDeploymentInfo.getNetwork() != null) {
                    vmwareDeploymentInfo.setNetwork(gr.getSingleByAttribute(Network.class, null,
                                                                            "masterTenantVid",
                                                                            vmwareDeploymentInfo.getNetwork()
                                                                                    .getMasterTenantVid()));
                }
                if (vmwareDeploymentInfo.getVm() != null) {
                    vmwareDeploymentInfo.setVm(gr.getSingleByAttribute(VirtualMachine.class, null,
                                                                       "masterTenantVid",
                                                                       vmwareDeploymentInfo.getVm()
                                                                               .getMasterTenantVid()));
                }
                return null;
            }
        }.runAsSystem(tenantUuid);
    }

    private void updateVmwareDeploymentInfo(VmwareDeploymentInfo vmdiMaster, VmwareDeploymentInfo vmDiLocal) {
        // If either side is null nothing is copied, so the target keeps whatever it already held.
        if ((vmDiLocal == null) || (vmdiMaster == null)) {
            return;
        }

        // References are never copied as entities: each becomes a new object carrying only
        // InventoryTypeService.toVid of the master entity, which updateEntityRelationship later
        // resolves to the tenant's entity.
        if (vmdiMaster.getCluster() != null) {
            vmDiLocal.setCluster(new Cluster().setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster.getCluster())));
        }
        if (vmdiMaster.getEsxHost() != null) {
            vmDiLocal.setEsxHost(new EsxHost().setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster.getEsxHost())));
        }
        if (vmdiMaster.getDatastore() != null) {
            vmDiLocal.setDatastore(new Datastore().setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster.getDatastore())));
        }
        if (vmdiMaster.getNetwork() != null) {
            vmDiLocal.setNetwork(new Network().setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster.getNetwork())));
        }
        if (vmdiMaster.getVm() != null) {
            vmDiLocal.setVm(new VirtualMachine().setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster.getVm())));
        }
        // Unlike the references above, these scalar fields are copied unconditionally, so a null
        // on the master overwrites the local value; the info's own masterTenantVid records which
        // master record it came from.
        vmDiLocal.setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster))
                 .setIpConfigurationMode(vmdiMaster.getIpConfigurationMode())
                 .setIpAddress(vmdiMaster.getIpAddress())
                 .setSubnetMask(vmdiMaster.getSubnetMask())
                 .setDefaultGateway(vmdiMaster.getDefaultGateway())
                 .setDnsConfigurationMode(vmdiMaster.getDnsConfigurationMode())
                 .setPrimaryDns(vmdiMaster.getPrimaryDns())
                 .setSecondaryDns(vmdiMaster.getSecondaryDns())
                 .setUsername(vmdiMaster.getUsername())
                 .setPassword(vmdiMaster.getPassword())
                 .setWasInfoDownloaded(vmdiMaster.getWasInfoDownloaded());
    }

}
