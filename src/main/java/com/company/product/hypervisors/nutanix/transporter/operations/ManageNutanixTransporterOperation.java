/*
 * Creates or edits Nutanix transporter hosts and saves them. deploy prepares a host that still has
 * to be deployed, taking placement and network settings from the request, and marks it
 * DEPLOY_PENDING. add registers a transporter in an existing VM, taking its address and, if
 * missing, its name from that VM, and marks it CREATE_PENDING. Both follow one order: check the
 * add limit for a new host or load and exclusively lock an existing one, apply request fields,
 * reset state, save once, log, and unlock in finally. updateDeploymentInfo applies SSH credentials
 * on update.
 */
package com.company.product.hypervisors.nutanix.transporter.operations;

import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.transporter.core.call.AddNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.call.DeployNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.call.UpdateNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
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
import org.springframework.stereotype.Component;

@Component
public class ManageNutanixTransporterOperation extends AbstractManageTransporterOperation {


    /**
     * A request without a valid id creates a new host, and assertCanAdd is checked only in that
     * case; otherwise the stored host with that id is edited. Any failure, the validation asserts
     * included, is rethrown wrapped in a TransporterServiceException.
     */
    public EditTransporterResponse deploy(DeployNutanixTransporterRequest request) throws TransporterServiceException {
        // Stays null for a new host, which has no stored object to lock; the finally block passes
        // it to lockService.unlock either way.
        LockResult lock = null;

        try {
            boolean isNew = !ValidationUtils.isValidId(request.getId());
            if (isNew) {
                assertCanAdd();
            }

            TransporterHost th = isNew ?
                    new TransporterHost() :
                    gr.get(TransporterHost.class, request.getId());
            // Fails with the common.no.item message key when th is null.
            ValidationUtils.assertNotNull(th, "common.no.item");
            // The lock, with reason DEPLOY_TRANSPORTER, is taken before any field changes and held
            // until the finally block.
            lock = isNew ?
                    null :
                    lockObjectOnlyExclusively(th, LOCK_OWNER, LockingConstants.LOCK_REASON.DEPLOY_TRANSPORTER);

            // Common fields are overwritten from the request on both create and edit. The host
            // address is set to an empty string rather than taken from the request.
            th
                    .setType(TransporterHost.TYPE.NUTANIX)
                    .setName(request.getName())
                    .setDescription(request.getDescription())
                    .setHost("")
                    .setPort(request.getPort())
                    .setDataPortRangeStart(request.getDataPortRangeStart())
                    .setDataPortRangeEnd(request.getDataPortRangeEnd())
                    .setLoadFactor(request.getLoadFactor())
                    .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                    .setLoggingLevel(request.getLoggingLevel())
                    .setDisableDebugLoggingDate(request.getDisableDebugLoggingDate());


            // Fields set only at creation. An edit keeps the existing state, runtime and
            // deployment info objects and the local, firewalled, prevent-modification and added
            // values. monitorAddressChanges mirrors the local flag.
            if (isNew) {
                StateInfo si = StateInfo.createAfterInitialDeploymentState();
                RuntimeInfo ri = new RuntimeInfo();
                NutanixDeploymentInfo deploymentInfo = new NutanixDeploymentInfo();
                th
                        .setNutanixDeploymentInfo(deploymentInfo)
                        .setStateInfo(si)
                        .setRuntimeInfo(ri)
                        .setLocal(request.getLocal()) //done after type set (above)
                        .setMonitorAddressChanges(request.getLocal())
                        .setPreventModification(request.getPreventModification())
                        .setFirewalled(request.getFirewalled())
                        .setAdded(DatetimeUtils.getCurrentDatetime());
            }

            // For an edit this is the stored deployment info, so earlier placement and network
            // settings are replaced. The cluster is looked up only for a non-null id, while the
            // storage container and network ids go to gr.get as given. Username and SSH port
            // always get fixed values, and no VM is linked here.
            NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
            deploymentInfo
                    .setCluster(request.getClusterId() == null ? null : gr.get(NutanixCluster.class, request.getClusterId()))
                    .setStorageContainer(gr.get(StorageContainer.class, request.getStorageContainerId()))
                    .setNetwork(gr.get(Network.class, request.getNetworkId()))
                    .setIpConfigurationMode(request.getIpConfigurationMode())
                    .setIpAddress(request.getIpAddress())
                    .setSubnetMask(request.getSubnetMask())
                    .setDefaultGateway(request.getDefaultGateway())
                    .setDnsConfigurationMode(request.getDnsConfigurationMode())
                    .setPrimaryDns(request.getPrimaryDns())
                    .setSecondaryDns(request.getSecondaryDns())
                    .setUsername("nkvuser")
                    .setSshPort(2221);


            // Runs after every field is set. The state is then reset to OK, with no alert, status
            // NONE, progress 0 and change status DEPLOY_PENDING.
            th.applyEditChanges();
            th.setUpdated(DatetimeUtils.getCurrentDatetime());
            th.getStateInfo()
                    .setAlert(null)
                    .setChangeStatus(StateInfo.CHANGE_STATUS.DEPLOY_PENDING)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setState(Stateful.STATE.OK)
                    .setProgress(0);


            // The returned instance replaces th, so the log message and the response reflect the
            // saved host.
            th = gr.save(th); //call save once only

            // Logs with the host as prefix; isNew picks the created or the modified message key.
            alerter.l7info(Options.prefixedBy(th), isNew ? "services.transporter.created" : "services.transporter.modified", th.getName(), th.toString());

            return new EditTransporterResponse(th);
        } catch (Throwable e) {
            throw new TransporterServiceException(e);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Adds an existing Nutanix transporter to the system. If the transporter already exist in the system the transporter will be edited with the information from the add request.
     *
     * @param request The request
     * @return The response
     * @throws TransporterServiceException
     */
    public EditTransporterResponse add(AddNutanixTransporterRequest request) throws TransporterServiceException {
        LockResult lock = null;

        try {
            // Unlike deploy, newness comes from a non-positive id: 0 creates a new host, and any
            // positive id edits the stored host with that id.
            boolean isNew = request.getId() <= 0;

            if (isNew) {
                assertCanAdd();
            }

            TransporterHost th = isNew ?
                    new TransporterHost() :
                    gr.get(TransporterHost.class, request.getId());
            ValidationUtils.assertNotNull(th, "common.no.item");
            // An edit holds an exclusive lock with reason EDIT_TRANSPORTER until the finally
            // block.
            lock = isNew ?
                    null :
                    lockObjectOnlyExclusively(th, LOCK_OWNER, LockingConstants.LOCK_REASON.EDIT_TRANSPORTER);

            th
                    .setType(TransporterHost.TYPE.NUTANIX)
                    .setName(request.getName()) //may be null - if so the VM name is used below
                    .setDescription(request.getDescription())
                    .setPort(request.getPort())
                    .setDataPortRangeStart(request.getDataPortRangeStart())
                    .setDataPortRangeEnd(request.getDataPortRangeEnd())
                    .setLoadFactor(request.getLoadFactor())
                    .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                    .setLoggingLevel(request.getLoggingLevel())
                    .setDisableDebugLoggingDate(request.getDisableDebugLoggingDate());

            // Creation-only fields as in deploy, except that the initial state comes from
            // createAfterInitialCreationState.
            if (isNew) {
                StateInfo si = StateInfo.createAfterInitialCreationState();
                RuntimeInfo ri = new RuntimeInfo();
                NutanixDeploymentInfo deploymentInfo = new NutanixDeploymentInfo();
                th
                        .setNutanixDeploymentInfo(deploymentInfo)
                        .setStateInfo(si)
                        .setRuntimeInfo(ri)
                        .setLocal(request.getLocal()) //done after type set
                        .setMonitorAddressChanges(request.getLocal()) //addresses are monitored for local transporters
                        .setPreventModification(request.getPreventModification())
                        .setFirewalled(request.getFirewalled())
                        .setAdded(DatetimeUtils.getCurrentDatetime());
            }

            // The VM is dereferenced without a null check, and its address, its name and the
            // deployment info all come from it.
            VirtualMachine vm = gr.get(VirtualMachine.class, request.getVmId());

            th
                    .setHost(vm.getPrimaryIpAddress());

            // Either branch leaves a non-null host address, with an empty string standing for an
            // unknown one.
            if (!StringUtils.isEmpty(vm.getPrimaryIpAddress())) {
                th.setHost(vm.getPrimaryIpAddress());
            } else {
                //no ip address known yet, it may become known later at monitoring time
                th.setHost("");
            }

            if (StringUtils.isEmpty(th.getName())) {
                //if a name for the transporter was not specified we use the vm name
                th.setName(vm.getName());
            }

            NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
            // Only cluster, VM and SSH credentials are set here. Storage container, network and IP
            // settings keep whatever the stored deployment info holds, and the cluster is loaded
            // only for a non-null id.
            deploymentInfo
                    .setCluster(request.getClusterId() == null ? null : gr.get(NutanixCluster.class, request.getClusterId()))
                    .setVm(vm)
                    .setUsername(request.getUsername())
                    .setSshPort(request.getSshPort())
                    .setWasInfoDownloaded(true); //we set that because user manually filled in the ssh port and username

            // A request that echoes back the placeholder from the DTO leaves the stored password
            // unchanged. Any other value, null included, replaces it.
            if (!"$FAKE_PASSWORD$".equals(request.getPassword())) {
                deploymentInfo.setPassword(request.getPassword());
            }

            th.applyEditChanges();
            th.setUpdated(DatetimeUtils.getCurrentDatetime());
            // State is reset as in deploy, but with change status CREATE_PENDING.
            th.getStateInfo()
                    .setAlert(null)
                    .setChangeStatus(StateInfo.CHANGE_STATUS.CREATE_PENDING)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setState(Stateful.STATE.OK)
                    .setProgress(0);


            th = gr.save(th); //call save once only

            alerter.l7info(Options.prefixedBy(th), isNew ? "services.transporter.created" : "services.transporter.modified", th.getName(), th.toString());
            // Unlike deploy, add also publishes a TransporterAddedEvent, for new and edited hosts
            // alike.
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterAddedEvent(th));

            return new EditTransporterResponse(th);
        } catch (Throwable e) {
            throw new TransporterServiceException(e);
        } finally {
            lockService.unlock(lock);
        }


    }

    /**
     * Overrides the base class hook that applies deployment details on update. Only an
     * UpdateNutanixTransporterRequest is accepted; any other request type fails with the
     * services.transporter.is.not.instance.of message.
     */
    @Override
    protected void updateDeploymentInfo(TransporterHost th, AddTransporterRequest request) throws TransporterServiceException {
        if (request instanceof UpdateNutanixTransporterRequest) {
            UpdateNutanixTransporterRequest updateRequest = (UpdateNutanixTransporterRequest) request;
            NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
            // Username and SSH port are always overwritten from the request.
            deploymentInfo
                    .setUsername(updateRequest.getUsername())
                    .setSshPort(updateRequest.getSshPort())
                    .setWasInfoDownloaded(true); //we set that because user manually filled in the ssh port and username

            String password = updateRequest.getPassword();
            // Unlike add, a null password also keeps the stored one. Only a non-null value other
            // than the placeholder replaces it.
            if (password != null && !"$FAKE_PASSWORD$".equals(password)) {
                deploymentInfo.setPassword(password);
            }
        } else {
            throw new TransporterServiceException(Lang.get("services.transporter.is.not.instance.of"));
        }
    }

}
