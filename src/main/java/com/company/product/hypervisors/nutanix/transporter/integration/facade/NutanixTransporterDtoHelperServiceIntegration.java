/*
 * Builds the Nutanix-specific transfer object for a stored transporter host by copying cluster,
 * storage container, network, VM and network settings from the host's deployment info.
 * createAndFillConcreteInfo creates the outer DTO and hands the nested one to fillNutanixInfo,
 * which fills it through chained setters. When no network or storage container is stored but a VM
 * is linked, they are taken from the VM's first NIC and first disk. The stored password is never
 * copied out; only a placeholder shows that one exists.
 */
package com.company.product.hypervisors.nutanix.transporter.integration.facade;

import com.company.product.api.hypervisors.nutanix.transporter.dto.NutanixDeploymentInfoDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.transporter.facade.integration.AbstractTransporterDtoHelperServiceIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class NutanixTransporterDtoHelperServiceIntegration extends AbstractTransporterDtoHelperServiceIntegration {

    /**
     * Overrides the base class hook for hypervisor-specific details. The returned DTO always
     * carries a Nutanix block, which stays unfilled when the host has no deployment info.
     */
    @Override
    protected TransporterHostDto createAndFillConcreteInfo(TransporterHost th) throws Exception {
        TransporterHostDto dto = new TransporterHostDto();
        NutanixDeploymentInfoDto nutanixDeploymentInfoDto = new NutanixDeploymentInfoDto();
        fillNutanixInfo(th, nutanixDeploymentInfoDto);
        dto.setNutanixDeploymentInfo(nutanixDeploymentInfoDto);
        return dto;
    }

    /**
     * Writes into the given DTO in place. A null deployment info leaves it untouched, and cluster,
     * storage container, network and VM are each copied only when present, so absent parts keep
     * the DTO's defaults.
     */
    private void fillNutanixInfo(TransporterHost th, NutanixDeploymentInfoDto nutanixDeploymentInfoDto) throws Exception {
        NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
        if (deploymentInfo != null) {
            NutanixCluster cluster = deploymentInfo.getCluster();
            StorageContainer storageContainer = deploymentInfo.getStorageContainer();
            Network network = deploymentInfo.getNetwork();

            VirtualMachine vm = deploymentInfo.getVm();

            if (vm != null) {
                // Falls back to the network of the first virtual NIC. For example, a VM with NICs
                // on networks A and B and no stored network reports A.
                if (network == null && vm.getVirtualNics().size() > 0) {
                    network = vm.getVirtualNics().get(0).getNetwork();
                }

                if (storageContainer == null && vm.getVirtualDisks().size() > 0) {
                    // we need just one of disks
                    // in the case of multiple storage containers this is just an estimate (which disk will be the first in the list)
                    // it is not the best, but we do not know how disks will be sorted in fact
                    storageContainer = vm.getVirtualDisks().get(0).getStorageContainer();
                }

                // VM id, name and power state are reported only when a VM is linked. The power
                // state is mapped onto the DTO's POWER_STATE enum by DtoHelperService.convertTo.
                nutanixDeploymentInfoDto
                        .setVmId(vm.getId())
                        .setVmName(vm.getName())
                        .setVmPowerState(DtoHelperService.convertTo(NutanixDeploymentInfoDto.POWER_STATE.class, vm.getPowerState()));
            }

            if (cluster != null) {
                nutanixDeploymentInfoDto
                        .setClusterId(cluster.getId())
                        .setClusterName(cluster.getName());
            }

            if (storageContainer != null) {
                nutanixDeploymentInfoDto
                        .setStorageContainerId(storageContainer.getId())
                        .setStorageContainerName(storageContainer.getName());
            }

            if (network != null) {
                nutanixDeploymentInfoDto
                        .setNetworkId(network.getId())
                        .setNetworkName(network.getName());
            }

            // Copied whenever deployment info exists, even with no VM or cluster. Both
            // configuration modes are mapped onto DTO enums. A non-empty password becomes the
            // literal "$FAKE_PASSWORD$", otherwise null, so a client only learns whether one is
            // set; add and updateDeploymentInfo below treat that placeholder as "keep the stored
            // password".
            nutanixDeploymentInfoDto
                    .setIpConfigurationMode(DtoHelperService.convertTo(NutanixDeploymentInfoDto.IP_CONFIGURATION_MODE.class, deploymentInfo.getIpConfigurationMode()))
                    .setIpAddress(deploymentInfo.getIpAddress())
                    .setSubnetMask(deploymentInfo.getSubnetMask())
                    .setDefaultGateway(deploymentInfo.getDefaultGateway())
                    .setDnsConfigurationMode(DtoHelperService.convertTo(NutanixDeploymentInfoDto.DNS_CONFIGURATION_MODE.class, deploymentInfo.getDnsConfigurationMode()))
                    .setPrimaryDns(deploymentInfo.getPrimaryDns())
                    .setSecondaryDns(deploymentInfo.getSecondaryDns())
                    .setWasInfoDownloaded(deploymentInfo.getWasInfoDownloaded())
                    .setUsername(deploymentInfo.getUsername())
                    .setPassword(StringUtils.isNotEmpty(deploymentInfo.getPassword()) ? "$FAKE_PASSWORD$" : null)
                    .setSshPort(deploymentInfo.getSshPort());
        }
    }
}
