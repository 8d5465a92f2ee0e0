/*
 * Finds the VMware virtual machine a transporter host runs as, matched by its BIOS UUID and IP
 * addresses, and wraps the VM, its discovery item and plugin host info into a
 * ResolveTransporterVmResponse.
 */
package com.company.product.hypervisors.vcloud.job.run.action.dataCopy;

import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class VcloudTransporterVmResolver {
	@Autowired
	protected GenericResolver gr;
	@Autowired
	@Qualifier("AlerterJobs")
	protected Alerter alerter;
	@Autowired
	protected VirtualMachineService virtualMachineService;
	@Autowired
	protected VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
	
	public ResolveTransporterVmResponse resolveTransporterVm(TransporterHost transporterHost) {
		// The raw BIOS UUID from runtime info is reformatted by VcloudUtils; when that gives null
		// the lookup is skipped and the response is empty.
		String biosUuid = VcloudUtils.getPrettyBiosUuid(transporterHost.getRuntimeInfo().getBiosRawUuid());
		VirtualMachine vm = null;
		
		if (biosUuid != null) {
			// A failed lookup is reported through the jobs alerter and treated as not found, so
			// this method returns an empty response instead of throwing.
			try {
				vm = virtualMachineService.getVmwareVmByBiosUuid(biosUuid, transporterHost.getIpAddresses());
			} catch (Exception e) {
				alerter.error(e);
			}
		}
		
		alerter.l7info("vcloud.services.jobrunner.jo.action.resolve.vm", RenderingUtils.obfuscate(biosUuid), vm != null);
		
		// The empty response has every field null, so isValid reports false to the caller.
		if (vm == null) return ResolveTransporterVmResponse.empty();
		
		return new ResolveTransporterVmResponse(vm,
				vm.getDiscoveryItem(),
				vmwarePluginDtoHelperService.toPluginType(vm.getDiscoveryItem()));
	}
}
