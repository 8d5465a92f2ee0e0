/*
 * Creates or edits AWS transporter host records in two ways. deploy configures a host to be
 * deployed into a chosen region, subnet and availability zone, then marks it DEPLOY_PENDING. add
 * registers a transporter on an existing EC2 instance, takes its host, name, instance type,
 * platform and inbound filter from that instance, marks it CREATE_PENDING and raises a
 * TransporterAddedEvent. Both methods follow the same order. A request without a valid id creates
 * a host and must pass assertCanAdd; an existing host is locked exclusively first. Next the common
 * fields are copied, first-time state objects are created for new hosts, edits are applied, the
 * state is reset and the host is saved. Any Throwable is wrapped in
 * AwsTransporterServiceException, and the lock is released in finally. updateDeploymentInfo is an
 * override that accepts only UpdateAwsTransporterRequest.
 */
package com.company.product.hypervisors.aws.transporter.core.operations;

import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterServiceException;
import com.company.product.hypervisors.aws.transporter.core.call.AddAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.call.DeployAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.call.UpdateAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.AwsTransporterDeploymentService;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.event.TransporterAddedEvent;
import com.company.product.services.transporter.core.operation.AbstractManageTransporterOperation;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ManageAwsTransporterOperation
        extends AbstractManageTransporterOperation {

    // Constants -------------------------------------------------------------------------------------------

    private static final LockOwner LOCK_OWNER = toLockOwner(Lang.get("services.transporter.lock.create"));

    // Fields ----------------------------------------------------------------------------------------------

    @Autowired
    private AwsTransporterDeploymentService awsTransporterDeploymentService;

    // Methods ---------------------------------------------------------------------------------------------

    public EditTransporterResponse deploy(DeployAwsTransporterRequest request) throws AwsTransporterServiceException {
        // The lock stays null for new hosts because no stored record exists to lock; the finally
        // block passes it to unlock either way.
        LockResult lock = null;

        try {
            // A request whose id fails isValidId is treated as a creation; for example, a request
            // with no id gets a fresh TransporterHost.
            boolean isNew = !ValidationUtils.isValidId(request.getId());

            if (isNew) {
                // Edits of existing hosts skip the add check; only creations go through
                // assertCanAdd.
                assertCanAdd();
            }

            TransporterHost th = isNew ? new TransporterHost() : gr.get(TransporterHost.class, request.getId());

            // An id that resolves to nothing fails here with common.no.item, before any field is
            // written.
            ValidationUtils.assertNotNull(th, "common.no.item");

            // Existing hosts are locked exclusively, with the DEPLOY_TRANSPORTER reason, before
            // any change, and the lock is held until the finally block.
            lock = isNew ? null : lockObjectOnlyExclusively(th, LOCK_OWNER, LockingConstants.LOCK_REASON.DEPLOY_TRANSPORTER);

            //------------------------------------------------------------------------------

            th.setType(TransporterHost.TYPE.AWS)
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

            //------------------------------------------------------------------------------

            if (isNew) {
                // State, runtime and deployment info are created only for new hosts, so edits keep
                // the existing objects. Local, prevent-modification and firewalled are also set
                // only here, and the local flag also turns on address-change monitoring.
                StateInfo si = StateInfo.createAfterInitialDeploymentState();

                RuntimeInfo ri = new RuntimeInfo();

                AwsDeploymentInfo deploymentInfo = new AwsDeploymentInfo();

                th.setAwsDeploymentInfo(deploymentInfo)
                        .setStateInfo(si)
                        .setRuntimeInfo(ri)
                        .setLocal(request.getLocal())
                        .setMonitorAddressChanges(request.getLocal())
                        .setPreventModification(request.getPreventModification())
                        .setFirewalled(request.getFirewalled())
                        .setAdded(DatetimeUtils.getCurrentDatetime());
            }

            //------------------------------------------------------------------------------

            AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();

            // A null location id gives a null reference, so an edit that leaves out a region,
            // subnet or zone clears the stored one. The SSH port and user name are always forced
            // to 2221 and appuser here, whatever the request holds.
            deploymentInfo.setRegion(request.getRegionId() == null ? null : gr.get(Region.class, request.getRegionId()))
                    .setSubnet(request.getSubnetId() == null ? null : gr.get(Subnet.class, request.getSubnetId()))
                    .setAvailabilityZone(request.getAvailabilityZoneId() == null ? null : gr.get(AvailabilityZone.class, request.getAvailabilityZoneId()))
                    .setInboundFilter(request.getInboundFilter())
                    .setInstanceType(request.getInstanceType())
                    .setOperationMode(request.getOperationMode())
                    .setAutoConfigureVpc(request.getAutoConfigureVpc())
                    .setIsWindowsPlatform(request.getIsWindowsPlatform())
                    .setSshPort(2221)
                    .setUserName("appuser");

            th.applyEditChanges();

            th.setUpdated(DatetimeUtils.getCurrentDatetime());

            // The state is reset to DEPLOY_PENDING with no alert, status NONE, state OK and zero
            // progress for both new and edited hosts, whatever the prior state was.
            th.getStateInfo()
                    .setAlert(null)
                    .setChangeStatus(StateInfo.CHANGE_STATUS.DEPLOY_PENDING)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setState(Stateful.STATE.OK)
                    .setProgress(0);

            // The object returned by gr.save replaces th, so the log line and the response use the
            // saved host.
            th = gr.save(th);

            alerter.l7info(Options.prefixedBy(th), isNew ? "services.transporter.created" : "services.transporter.modified", th.getName(), th.toString());

            return new EditTransporterResponse(th);

        } catch (Throwable t) {
            // Every failure, including validation and missing-item errors, comes out as
            // AwsTransporterServiceException; the finally block still runs.
            throw new AwsTransporterServiceException(t);

        } finally {
            // This runs on both success and failure, so the lock taken above is released either
            // way.
            lockService.unlock(lock);
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    public EditTransporterResponse add(AddAwsTransporterRequest request)
            throws AwsTransporterServiceException {
        // add follows the same new-versus-existing flow as deploy, but it takes its address and
        // details from an existing EC2 instance.
        LockResult lock = null;

        try {
            boolean isNew = !ValidationUtils.isValidId(request.getId());

            if (isNew) {
                assertCanAdd();
            }

            TransporterHost th = isNew ? new TransporterHost() : gr.get(TransporterHost.class, request.getId());

            ValidationUtils.assertNotNull(th, "common.no.item");

            // Edits lock with the EDIT_TRANSPORTER reason, while deploy uses DEPLOY_TRANSPORTER.
            lock = isNew ? null : lockObjectOnlyExclusively(th, LOCK_OWNER, LockingConstants.LOCK_REASON.EDIT_TRANSPORTER);

            //------------------------------------------------------------------------------

            th.setType(TransporterHost.TYPE.AWS)
                    .setName(request.getName())
                    .setDescription(request.getDescription())
                    .setPort(request.getPort())
                    .setDataPortRangeStart(request.getDataPortRangeStart())
                    .setDataPortRangeEnd(request.getDataPortRangeEnd())
                    .setLoadFactor(request.getLoadFactor())
                    .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                    .setLoggingLevel(request.getLoggingLevel())
                    .setDisableDebugLoggingDate(request.getDisableDebugLoggingDate());

            //------------------------------------------------------------------------------

            if (isNew) {
                StateInfo si = StateInfo.createAfterInitialDeploymentState();

                RuntimeInfo ri = new RuntimeInfo();

                AwsDeploymentInfo deploymentInfo = new AwsDeploymentInfo();

                th.setAwsDeploymentInfo(deploymentInfo)
                        .setStateInfo(si)
                        .setRuntimeInfo(ri)
                        .setLocal(request.getLocal())
                        .setMonitorAddressChanges(request.getLocal())
                        .setPreventModification(request.getPreventModification())
                        .setFirewalled(request.getFirewalled())
                        .setAdded(DatetimeUtils.getCurrentDatetime());
            }

            //------------------------------------------------------------------------------

            Ec2Instance ec2Instance = gr.get(Ec2Instance.class, request.getEc2InstanceId());

            // StringUtils.isEmpty treats both null and "" as empty, so an instance without an
            // address stores an empty host string, never null.
            if (!StringUtils.isEmpty(ec2Instance.getHostNameOrIp())) {
                th.setHost(ec2Instance.getHostNameOrIp());
            } else {
                th.setHost("");
            }

            //------------------------------------------------------------------------------

            if (StringUtils.isEmpty(th.getName())) {
                // A name is derived from the instance only when the request left the name empty; a
                // name the caller supplies is kept.
                String instanceName = ec2Instance.getName();

                // Use the text inside the parentheses as the name
                if (instanceName.contains("(")) {
                    // The text runs from the first "(" to the last ")", so "web (edge-1)" gives
                    // "edge-1" and "a (b (c))" gives "b (c)".
                    instanceName = instanceName.substring(instanceName.indexOf("(") + 1, instanceName.lastIndexOf(")"));
                }

                if (instanceName.length() > 50) {
                    // Names longer than 50 characters go through RenderingUtils.ellipsis with a
                    // limit of 50.
                    instanceName = RenderingUtils.ellipsis(instanceName, 50);
                }

                th.setName(instanceName);
            }

            //------------------------------------------------------------------------------

            AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();

            // The deployment info is marked TRANSPORTER_INSTALLED with its info downloaded.
            // Instance type and platform come from the EC2 instance, while the SSH port, user
            // name, key material and operation mode come from the request, unlike deploy, which
            // fixes the port and user.
            deploymentInfo.setEc2Instance(ec2Instance)
                    .setOperationMode(request.getOperationMode())
                    .setKeyMaterial(request.getKeyMaterial())
                    .setDeploymentState(AwsDeploymentInfo.DEPLOYMENT_STATE.TRANSPORTER_INSTALLED)
                    .setInstanceType(ec2Instance.getInstanceType())
                    .setIsWindowsPlatform(ec2Instance.isWindowsPlatform())
                    .setWasInfoDownloaded(true)
                    .setSshPort(request.getSshPort())
                    .setUserName(request.getUserName());

            // The inbound filter is computed from the instance by the deployment service, and it
            // replaces any filter the host had before.
            List<String> inboundFilter = awsTransporterDeploymentService.getInboundFilter(ec2Instance);

            deploymentInfo.setInboundFilter(inboundFilter);

            th.applyEditChanges();

            th.setUpdated(DatetimeUtils.getCurrentDatetime());

            // The state is reset to CREATE_PENDING with no alert, status NONE, state OK and zero
            // progress, for edits as well as creations.
            th.getStateInfo()
                    .setAlert(null)
                    .setChangeStatus(StateInfo.CHANGE_STATUS.CREATE_PENDING)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setState(Stateful.STATE.OK)
                    .setProgress(0);

            th = gr.save(th);

            alerter.l7info(Options.prefixedBy(th), isNew ? "services.transporter.created" : "services.transporter.modified", th.getName(), th.toString());

            // Unlike deploy, add raises a TransporterAddedEvent after the save, for edited hosts
            // as well as new ones.
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterAddedEvent(th));

            return new EditTransporterResponse(th);

        } catch (Throwable t) {
            throw new AwsTransporterServiceException(t);

        } finally {
            lockService.unlock(lock);
        }
    }

    //----------------------------------------------------------------------------------------

    @Override
    protected void updateDeploymentInfo(TransporterHost th, AddTransporterRequest request) throws TransporterServiceException {
        // Only UpdateAwsTransporterRequest is accepted; any other AddTransporterRequest subtype
        // throws TransporterServiceException with a localized message.
        if (request instanceof UpdateAwsTransporterRequest) {
            UpdateAwsTransporterRequest updateRequest = (UpdateAwsTransporterRequest) request;

            //-----------------------------------------------------------

            AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
            // The user name, SSH port, operation mode and instance type are copied from the
            // request without null checks, and the info is marked as downloaded.
            deploymentInfo.setUserName(updateRequest.getUsername())
                    .setSshPort(updateRequest.getSshPort())
                    .setWasInfoDownloaded(true)
                    .setOperationMode(updateRequest.getOperationMode())
                    .setInstanceType(updateRequest.getInstanceType());

        } else {
            throw new TransporterServiceException(Lang.get("services.transporter.is.not.instance.of"));
        }
    }

    //----------------------------------------------------------------------------------------
}
