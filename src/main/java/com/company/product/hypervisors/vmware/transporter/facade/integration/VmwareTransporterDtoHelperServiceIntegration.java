/*
 * Builds the client-facing view of a transporter host's VMware deployment settings.
 * createAndFillConcreteInfo makes an empty host DTO and a VMware deployment DTO, has
 * fillVmwareInfo copy the stored deployment info into the latter, then attaches it. Where the
 * deployment info names a VM but leaves host, datastore or network unset, those are taken from the
 * VM before the IDs and names are copied. The stored password itself is never put into the DTO;
 * only whether one exists is signalled.
 */
package com.company.product.hypervisors.vmware.transporter.facade.integration;

import com.company.product.api.hypervisors.vmware.transporter.dto.VmwareDeploymentInfoDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.facade.integration.AbstractTransporterDtoHelperServiceIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class VmwareTransporterDtoHelperServiceIntegration extends AbstractTransporterDtoHelperServiceIntegration {

    /**
     * Returns a DTO whose only field set here is the VMware deployment info. That info is attached
     * even when the host has no deployment info, in which case it stays empty.
     */
    @Override
    protected TransporterHostDto createAndFillConcreteInfo(TransporterHost th) throws Exception {
        TransporterHostDto dto = new TransporterHostDto();
        VmwareDeploymentInfoDto vmwareDeploymentInfoDto = new VmwareDeploymentInfoDto();
        fillVmwareInfo(th, vmwareDeploymentInfoDto);
        dto.setVmwareDeploymentInfo(vmwareDeploymentInfoDto);
        return dto;
    }

    private void fillVmwareInfo(TransporterHost th, VmwareDeploymentInfoDto vmwareDeploymentInfoDto) throws Exception {
        VmwareDeploymentInfo deploymentInfo = th.getVmwareDeploymentInfo();
        if (deploymentInfo != null) {
            Cluster cluster = deploymentInfo.getCluster();
            EsxHost esxHost = deploymentInfo.getEsxHost();
            Datastore datastore = deploymentInfo.getDatastore();
            Network network = deploymentInfo.getNetwork();
            VirtualMachine vm = deploymentInfo.getVm();
            // Explicit host, datastore and network settings win, and the VM only fills the gaps.
            // For example, with a datastore set but no host, the host comes from vm.getHost()
            // while the configured datastore is kept.
            if (vm != null) {
                if (esxHost == null) {
                    esxHost = vm.getHost();
                }
                if (datastore == null) {
                    datastore = vm.getConfigLocation();
                }
                // Only the first virtual NIC is consulted. A VM with no NICs leaves the network
                // unset, and the size check keeps get(0) from throwing.
                if (network == null && vm.getVirtualNics().size() > 0) {
                    network = vm.getVirtualNics().get(0).getNetwork();
                }
                vmwareDeploymentInfoDto
                        .setVmId(vm.getId())
                        .setVmVid(InventoryTypeService.toVid(vm))
                        .setVmName(vm.getName())
                        .setVmPowerState(DtoHelperService.convertTo(VmwareDeploymentInfoDto.POWER_STATE.class, vm.getPowerState()));
            }
            // Each ID and name pair is written only when its object was found, so absent parts
            // stay null in the DTO.
            if (cluster != null) {
                vmwareDeploymentInfoDto
                        .setClusterId(cluster.getId())
                        .setClusterName(cluster.getName());
            }
            if (esxHost != null) {
                vmwareDeploymentInfoDto
                        .setEsxHostId(esxHost.getId())
                        .setEsxHostName(esxHost.getName());
            }
            if (datastore != null) {
                vmwareDeploymentInfoDto
                        .setDatastoreId(datastore.getId())
                        .setDatastoreName(datastore.getName());
            }
            if (network != null) {
                vmwareDeploymentInfoDto
                        .setNetworkId(network.getId())
                        .setNetworkName(network.getName());
            }
            // The IP, DNS and login settings are copied whether or not a VM is known, with the
            // mode enums mapped onto the DTO's own enums by convertTo. A non-empty password
            // becomes a fixed marker string and an empty or null one becomes null, so clients can
            // tell that a password is stored without receiving it.
            vmwareDeploymentInfoDto
                    .setIpConfigurationMode(DtoHelperService.convertTo(VmwareDeploymentInfoDto.IP_CONFIGURATION_MODE.class, deploymentInfo.getIpConfigurationMode()))
                    .setIpAddress(deploymentInfo.getIpAddress()).setSubnetMask(deploymentInfo.getSubnetMask())
                    .setDefaultGateway(deploymentInfo.getDefaultGateway())
                    .setDnsConfigurationMode(DtoHelperService.convertTo(VmwareDeploymentInfoDto.DNS_CONFIGURATION_MODE.class, deploymentInfo.getDnsConfigurationMode()))
                    .setPrimaryDns(deploymentInfo.getPrimaryDns()).setSecondaryDns(deploymentInfo.getSecondaryDns())
                    .setWasInfoDownloaded(deploymentInfo.getWasInfoDownloaded()).setUsername(deploymentInfo.getUsername())
                    .setPassword(StringUtils.isNotEmpty(deploymentInfo.getPassword()) ? "$FAKE_PASSWORD$" : null).setSshPort(deploymentInfo.getSshPort());
        }
    }

}
