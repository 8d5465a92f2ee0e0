/*
 * Creates or edits VMware transporter hosts and their deployment info from incoming requests, in
 * two flows. deploy describes a new appliance placed on a datastore and network, while add
 * registers an existing virtual machine along with its SSH login. Both flows follow the same
 * order: decide between new and existing by id, load and lock an existing host, copy the request
 * fields, fill the VmwareDeploymentInfo, apply edits, reset the state to a pending change, save,
 * log, and unlock in finally. updateDeploymentInfo overrides the parent's hook for update requests
 * and refreshes only the login details. gr, alerter, lockService and LOCK_OWNER come from the
 * parent class.
 */
package com.company.product.hypervisors.vmware.transporter.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.transporter.core.call.AddVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.transporter.core.call.DeployVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.transporter.core.call.UpdateVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.event.TransporterAddedEvent;
import com.company.product.services.transporter.core.operation.AbstractManageTransporterOperation;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ManageVmwareTransporterOperation extends AbstractManageTransporterOperation {

    /**
     * Used only by add, to read the virtual machine's primary IP address.
     */
    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * Any failure, validation errors included, reaches the caller wrapped in
     * TransporterServiceException.
     */
    public EditTransporterResponse deploy(DeployVmwareTransporterRequest request) throws TransporterServiceException {
        LockResult lock = null;
        try {
            // An id that isValidId rejects marks a new host, and only new hosts go through the
            // add-limit check.
            boolean isNew = !ValidationUtils.isValidId(request.getId());
            if (isNew) {
                assertCanAdd();
            }
            // An existing host is reloaded by id, and a missing row fails the not-null check that
            // follows.
            TransporterHost th = isNew ? new TransporterHost() : gr.get(TransporterHost.class, request.getId());
            ValidationUtils.assertNotNull(th, "common.no.item");
            // Only existing hosts are locked exclusively; for a new host the lock stays null, and
            // that null is what finally passes to unlock.
            lock = isNew ? null : lockObjectOnlyExclusively(th, LOCK_OWNER, LockingConstants.LOCK_REASON.DEPLOY_TRANSPORTER);

            // Host is set to an empty string; unlike add, deploy takes no address from a virtual
            // machine.
            th.setType(TransporterHost.TYPE.VMWARE)
                .setName(request.getName())
                .setDescription(request.getDescription())
                .setHost("")
                .setPort(request.getPort())
                .setDataPortRangeStart(request.getDataPortRangeStart())
                .setDataPortRangeEnd(request.getDataPortRangeEnd())
                .setLoadFactor(request.getLoadFactor())
                .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                .setLoggingLevel(request.getLoggingLevel())
                .setDisableDebugLoggingDate(request.getDisableDebugLoggingDate())
                .setIsProxyTransporter(request.isProxyTransporter())
            ;
            // Only a new host gets fresh state, runtime and deployment info objects; an edit keeps
            // the existing ones along with the original added date. Address-change monitoring
            // follows the local flag.
            if (isNew) {
                StateInfo si = StateInfo.createAfterInitialDeploymentState();
                RuntimeInfo ri = new RuntimeInfo();
                VmwareDeploymentInfo deploymentInfo = new VmwareDeploymentInfo();
                th.setVmwareDeploymentInfo(deploymentInfo)
                    .setStateInfo(si)
                    .setRuntimeInfo(ri)
                    .setLocal(request.getLocal())
                    .setMonitorAddressChanges(request.getLocal())
                    .setPreventModification(request.getPreventModification())
                    .setFirewalled(request.getFirewalled())
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                ;
            }

            // Cluster and ESX host are optional and are cleared when their ids are null, while
            // datastore and network are looked up by id directly. SSH port and username are fixed
            // values rather than taken from the request, and any existing vm link is left as it
            // is.
            VmwareDeploymentInfo deploymentInfo = th.getVmwareDeploymentInfo();
            deploymentInfo
                .setCluster(request.getClusterId() == null ? null : gr.get(Cluster.class, request.getClusterId()))
                .setEsxHost(request.getEsxHostId() == null ? null : gr.get(EsxHost.class, request.getEsxHostId()))
                .setDatastore(gr.get(Datastore.class, request.getDatastoreId()))
                .setNetwork(gr.get(Network.class, request.getNetworkId()))
                .setIpConfigurationMode(request.getIpConfigurationMode())
                .setIpAddress(request.getIpAddress())
                .setSubnetMask(request.getSubnetMask())
                .setDefaultGateway(request.getDefaultGateway())
                .setDnsConfigurationMode(request.getDnsConfigurationMode())
                .setPrimaryDns(request.getPrimaryDns())
                .setSecondaryDns(request.getSecondaryDns())
                .setSshPort(2221)
                .setUsername("nkvuser");

            // After the edits are applied, the state is reset to DEPLOY_PENDING with no alert,
            // status NONE, state OK and zero progress, whatever it held before.
            th.applyEditChanges();
            th.setUpdated(DatetimeUtils.getCurrentDatetime());
            th.getStateInfo()
                .setAlert(null)
                .setChangeStatus(StateInfo.CHANGE_STATUS.DEPLOY_PENDING)
                .setStatus(StateInfo.STATUS.NONE)
                .setState(Stateful.STATE.OK)
                .setProgress(0);

            // Reassigned to the instance that save returns, which the log line and the response
            // then use.
            th = gr.save(th);

            // isNew picks the created or modified message key.
            alerter.l7info(Options.prefixedBy(th), isNew ? "services.transporter.created" : "services.transporter.modified", th.getName(), th.toString());
            return new EditTransporterResponse(th);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Registers or edits a transporter that runs on an existing virtual machine and is reached
     * over SSH with the login in the request.
     */
    public EditTransporterResponse add(AddVmwareTransporterRequest request) throws TransporterServiceException {
        LockResult lock = null;
        try {
            boolean isNew = !ValidationUtils.isValidId(request.getId());
            if (isNew) {
                assertCanAdd();
            }
            TransporterHost th = isNew ? new TransporterHost() : gr.get(TransporterHost.class, request.getId());
            ValidationUtils.assertNotNull(th, "common.no.item");
            // An existing host is locked with the edit reason here rather than the deploy reason.
            lock = isNew ? null : lockObjectOnlyExclusively(th, LOCK_OWNER, LockingConstants.LOCK_REASON.EDIT_TRANSPORTER);

            th.setType(TransporterHost.TYPE.VMWARE)
                .setName(request.getName())
                .setDescription(request.getDescription())
                .setPort(request.getPort())
                .setDataPortRangeStart(request.getDataPortRangeStart())
                .setDataPortRangeEnd(request.getDataPortRangeEnd())
                .setLoadFactor(request.getLoadFactor())
                .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                .setLoggingLevel(request.getLoggingLevel())
                .setDisableDebugLoggingDate(request.getDisableDebugLoggingDate())
                .setIsProxyTransporter(request.isProxyTransporter())
            ;
            if (isNew) {
                // A new host starts from the after-creation state instead of the after-deployment
                // state that deploy uses.
                StateInfo si = StateInfo.createAfterInitialCreationState();
                RuntimeInfo ri = new RuntimeInfo();
                VmwareDeploymentInfo deploymentInfo = new VmwareDeploymentInfo();
                th.setVmwareDeploymentInfo(deploymentInfo)
                    .setStateInfo(si)
                    .setRuntimeInfo(ri)
                    .setLocal(request.getLocal())
                    .setMonitorAddressChanges(request.getLocal())
                    .setPreventModification(request.getPreventModification())
                    .setFirewalled(request.getFirewalled())
                    .setAdded(DatetimeUtils.getCurrentDatetime());
            }

            VirtualMachine vm = gr.get(VirtualMachine.class, request.getVmId());

            // The virtual machine's primary IP becomes the host address; an empty or null result
            // stores an empty string instead.
            String primaryIpAddress = virtualMachineService.getPrimaryIpAddress(vm);
            if (!StringUtils.isEmpty(primaryIpAddress)) {
                th.setHost(primaryIpAddress);
            } else {
                th.setHost("");
            }

            // An empty request name falls back to the virtual machine's name: with name "" and a
            // VM named "db01", the host is saved as "db01".
            if (StringUtils.isEmpty(th.getName())) {
                th.setName(vm.getName());
            }

            // Cluster and ESX host are cleared and vm is set, while datastore and network are left
            // untouched. Because vm ranks first in getDiscoveryItemAwareItems, getDi still
            // resolves to the VM's item. wasInfoDownloaded is set to true on every call.
            VmwareDeploymentInfo deploymentInfo = th.getVmwareDeploymentInfo();
            deploymentInfo
                .setCluster(null)
                .setEsxHost(null)
                .setVm(vm)
                .setUsername(request.getUsername())
                .setSshPort(request.getSshPort())
                .setWasInfoDownloaded(true);

            // the placeholder means the password was left unchanged
            if (!"$FAKE_PASSWORD$".equals(request.getPassword())) {
                // A null request password is not the placeholder, so here it replaces the stored
                // password with null, unlike updateDeploymentInfo.
                deploymentInfo.setPassword(request.getPassword());
            }

            th.applyEditChanges();
            th.setUpdated(DatetimeUtils.getCurrentDatetime());
            // The state is reset to CREATE_PENDING with no alert, status NONE, state OK and zero
            // progress.
            th.getStateInfo()
                .setAlert(null)
                .setChangeStatus(StateInfo.CHANGE_STATUS.CREATE_PENDING)
                .setStatus(StateInfo.STATUS.NONE)
                .setState(Stateful.STATE.OK)
                .setProgress(0);

            th = gr.save(th);

            alerter.l7info(Options.prefixedBy(th), isNew ? "services.transporter.created" : "services.transporter.modified", th.getName(), th.toString());
            // The added event is sent for edits of existing hosts as well as for new ones.
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterAddedEvent(th));
            return new EditTransporterResponse(th);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    @Override
    protected void updateDeploymentInfo(TransporterHost th, AddTransporterRequest request) throws TransporterServiceException {
        if (request instanceof UpdateVmwareTransporterRequest) {
            UpdateVmwareTransporterRequest updateRequest = (UpdateVmwareTransporterRequest) request;
            VmwareDeploymentInfo deploymentInfo = th.getVmwareDeploymentInfo();
            deploymentInfo.setUsername(updateRequest.getUsername()).setSshPort(updateRequest.getSshPort()).setWasInfoDownloaded(true);
            String password = updateRequest.getPassword();
            // Both null and the placeholder keep the stored password.
            if (password != null && !"$FAKE_PASSWORD$".equals(password)) {
                deploymentInfo.setPassword(password);
            }
        } else {
            throw new TransporterServiceException(Lang.get("services.transporter.is.not.instance.of"));
        }
    }

}
