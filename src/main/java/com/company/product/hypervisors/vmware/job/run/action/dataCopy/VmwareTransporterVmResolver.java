/*
 * Finds the discovered virtual machine that a transporter runs on. It converts the transporter's
 * raw BIOS UUID with VmwareUtils.getPrettyBiosUuid and looks that value up, together with the
 * transporter's IP addresses, within one discovery item. A match is returned as a
 * ResolveTransporterVmResponse holding the VM, the VM's discovery item and plugin host info built
 * from that item. When nothing matches, an empty response is returned.
 */
package com.company.product.hypervisors.vmware.job.run.action.dataCopy;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class VmwareTransporterVmResolver {

	@Autowired
	protected GenericResolver gr;
	@Autowired
	@Qualifier("AlerterJobs")
	protected Alerter alerter;
	@Autowired
	protected VirtualMachineService virtualMachineService;

	@Autowired
	protected VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

	public ResolveTransporterVmResponse resolveTransporterVm(VmwareDiscoveryItem di, TransporterHost proxyTransporter) {

		String biosUuid = VmwareUtils.getPrettyBiosUuid(proxyTransporter.getRuntimeInfo().getBiosRawUuid());
		// vm stays null when biosUuid is null, so no lookup is attempted and the empty response is
		// returned.
		VirtualMachine vm = null;
		if (biosUuid != null) {
			try {
				vm = virtualMachineService.getByBiosUuid(di, biosUuid, proxyTransporter.getIpAddresses());
			} catch (Exception e) {
				// A failing lookup is only reported and then treated like no match, so callers get
				// an empty response instead of an exception.
				alerter.error(e);
			}
		}
		// Logged on every call, even when biosUuid is null, with a flag telling whether a VM was
		// found.
		alerter.l7info("vmware.services.jobrunner.jo.action.resolve.vm", RenderingUtils.obfuscate(biosUuid), vm != null);
		if (vm == null) {
			return ResolveTransporterVmResponse.empty();
		}
		// The discovery item placed in the response is the VM's own one, not the di argument used
		// for the lookup.
		return new ResolveTransporterVmResponse(
				vm,
				vm.getDiscoveryItem(),
				vmwarePluginDtoHelperService.toPluginType(vm.getDiscoveryItem())
		);
	}

}
