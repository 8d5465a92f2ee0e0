/*
 * Wraps one EC2 client for a single discovery item and region, and uses it to provision and tear
 * down instances together with their key pair and security group, to start, stop and resize
 * instances, to manage EBS volumes, and to build a dedicated VPC network. Every call reaches AWS
 * through connect(), which creates the client once and then reuses it. Long operations poll the
 * instance or volume every five seconds against a fixed time budget. When removing an instance or
 * volume fails, the object is reported to the volatile object service so it can be removed later.
 */
package com.company.product.hypervisors.aws.util;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.AssociateRouteTableRequest;
import com.amazonaws.services.ec2.model.AttachInternetGatewayRequest;
import com.amazonaws.services.ec2.model.AttachVolumeRequest;
import com.amazonaws.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import com.amazonaws.services.ec2.model.CreateInternetGatewayRequest;
import com.amazonaws.services.ec2.model.CreateInternetGatewayResult;
import com.amazonaws.services.ec2.model.CreateKeyPairRequest;
import com.amazonaws.services.ec2.model.CreateKeyPairResult;
import com.amazonaws.services.ec2.model.CreateRouteRequest;
import com.amazonaws.services.ec2.model.CreateRouteTableRequest;
import com.amazonaws.services.ec2.model.CreateRouteTableResult;
import com.amazonaws.services.ec2.model.CreateSecurityGroupRequest;
import com.amazonaws.services.ec2.model.CreateSecurityGroupResult;
import com.amazonaws.services.ec2.model.CreateSubnetRequest;
import com.amazonaws.services.ec2.model.CreateSubnetResult;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.CreateVolumeRequest;
import com.amazonaws.services.ec2.model.CreateVolumeResult;
import com.amazonaws.services.ec2.model.CreateVpcRequest;
import com.amazonaws.services.ec2.model.CreateVpcResult;
import com.amazonaws.services.ec2.model.DeleteInternetGatewayRequest;
import com.amazonaws.services.ec2.model.DeleteKeyPairRequest;
import com.amazonaws.services.ec2.model.DeleteRouteTableRequest;
import com.amazonaws.services.ec2.model.DeleteSecurityGroupRequest;
import com.amazonaws.services.ec2.model.DeleteSubnetRequest;
import com.amazonaws.services.ec2.model.DeleteVolumeRequest;
import com.amazonaws.services.ec2.model.DeleteVpcRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.DescribeRouteTablesRequest;
import com.amazonaws.services.ec2.model.DescribeRouteTablesResult;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsRequest;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsResult;
import com.amazonaws.services.ec2.model.DescribeSubnetsRequest;
import com.amazonaws.services.ec2.model.DescribeSubnetsResult;
import com.amazonaws.services.ec2.model.DescribeVolumesRequest;
import com.amazonaws.services.ec2.model.DescribeVolumesResult;
import com.amazonaws.services.ec2.model.DetachVolumeRequest;
import com.amazonaws.services.ec2.model.EbsInstanceBlockDeviceSpecification;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceAttributeName;
import com.amazonaws.services.ec2.model.InstanceBlockDeviceMappingSpecification;
import com.amazonaws.services.ec2.model.InstanceNetworkInterfaceSpecification;
import com.amazonaws.services.ec2.model.InstanceStateName;
import com.amazonaws.services.ec2.model.InstanceType;
import com.amazonaws.services.ec2.model.IpPermission;
import com.amazonaws.services.ec2.model.IpRange;
import com.amazonaws.services.ec2.model.ModifyInstanceAttributeRequest;
import com.amazonaws.services.ec2.model.ModifySubnetAttributeRequest;
import com.amazonaws.services.ec2.model.Placement;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RevokeSecurityGroupIngressRequest;
import com.amazonaws.services.ec2.model.Route;
import com.amazonaws.services.ec2.model.RouteTable;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.RunInstancesResult;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.amazonaws.services.ec2.model.StartInstancesRequest;
import com.amazonaws.services.ec2.model.StopInstancesRequest;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.amazonaws.services.ec2.model.Volume;
import com.amazonaws.services.ec2.model.VolumeAttachment;
import com.amazonaws.services.ec2.model.VolumeAttachmentState;
import com.amazonaws.services.ec2.model.VolumeState;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.AwsTransporterDeploymentConstants;
import com.company.product.hypervisors.aws.util.call.AwsProvisionRequest;
import com.company.product.hypervisors.aws.util.call.AwsProvisionResponse;
import com.company.product.hypervisors.aws.util.call.AwsTerminationResult;
import com.company.product.hypervisors.aws.volatiles.AwsVolatileObjectInfo;
import com.company.product.hypervisors.aws.volatiles.AwsVolatileObjectServiceIntegration;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * AWS EC2 cloud.
 *
 */
public class AwsEc2Cloud {
    /**
     * Receives the localized info, warning and error messages; cleanup paths log through it
     * instead of throwing.
     */
    private Alerter alerter;
    /**
     * Discovery item whose credentials build the client and whose id is written into volatile
     * object reports.
     */
    private final AwsDiscoveryItem di;
    private final String accessKey;
    private final String secretAccessKey;
    /**
     * Passed both to AwsUtils.createAmazonEC2 and to the volatile object info, so reports point at
     * the same region the client talks to. The factory method fills it with the region's UUID.
     */
    private final String regionId;
    private BrandingResolver brandingResolver;
    /**
     * Target for ReportObjectCreatedRequest when an instance or volume could not be removed.
     */
    private VolatileObjectService volatileObjectService;
    /**
     * Created lazily by connect() and shared by every call on this object; transient keeps the
     * live client out of any serialized copy.
     */
    private transient AmazonEC2 connection;

    //------------------------------------------------------------------------------------------

    public AwsEc2Cloud(AwsDiscoveryItem di, String regionId, Alerter alerter,
                       BrandingResolver brandingResolver, VolatileObjectService volatileObjectService) {
        this.di = di;
        // The access key is trimmed but the secret key is stored exactly as given, so whitespace
        // around the secret reaches AWS unchanged.
        this.accessKey = di.getAccessKey().trim();
        this.secretAccessKey = di.getSecretAccessKey();
        this.regionId = regionId;
        this.alerter = alerter;
        this.brandingResolver = brandingResolver;
        this.volatileObjectService = volatileObjectService;
    }

    /**
     * Builds a cloud for the discovery item and region that own the given instance, so callers
     * need only the instance record.
     */
    public static AwsEc2Cloud createAwsEc2Cloud(final Ec2Instance ec2Instance, final GenericResolver gr,
                                                final Alerter alerter, final BrandingResolver brandingResolver,
                                                final VolatileObjectService volatileObjectService) throws Exception {
        // The lookups run inside the resolver's readAndReturn closure, and each entity is
        // reattached before its getters are used; the result is cast back to AwsEc2Cloud through
        // the closure's generic return type.
        AwsEc2Cloud cloud = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Ec2Instance localEc2Instance = gr.reattach(ec2Instance);
                AwsDiscoveryItem di = gr.reattach(localEc2Instance.getDiscoveryItem());
                Region region = gr.reattach(localEc2Instance.getRegion());
                return (T) new AwsEc2Cloud(di, region.getUuid(), alerter, brandingResolver, volatileObjectService);
            }
        });
        return cloud;
    }
    
    //------------------------------------------------------------------------------------------
    
    private synchronized AmazonEC2 connect() throws AwsClientException {
        // Synchronized so concurrent callers create at most one client. If creation fails nothing
        // is cached, so the next call tries again; the cause is wrapped with an endpoint message.
        try {
            if (connection == null) {
                connection = AwsUtils.createAmazonEC2(accessKey, secretAccessKey, regionId);
            }

            return connection;
            
        } catch (Exception e) {
            throw new AwsClientException("Failed to retrieve the endpoint", e);
        }
    }

    //------------------------------------------------------------------------------------------
    
    public void createOrUpdateTags(String resourceId, Map tags) throws AwsClientException {
        // Turns each map entry into a Tag by calling toString on the key and value and keeping
        // only the first 255 characters of the value; a 300-character value is cut to 255, a short
        // one is kept whole. A null value, a null map or any SDK failure surfaces as
        // AwsClientException.
        try {
            List<Tag> tagsToSet = new ArrayList<>(tags.size());

            for (Object key : tags.keySet()) {
                tagsToSet.add(new Tag(key.toString(), StringUtils.substring(tags.get(key).toString(), 0, 255)));
            }

            CreateTagsRequest request = new CreateTagsRequest();
            // One CreateTagsRequest covers a single resource; tags already on it with the same
            // keys are overwritten by EC2.
            request.withResources(new String[] {resourceId}).setTags(tagsToSet);

            connect().createTags(request);
            
        } catch (Throwable t) {
            throw new AwsClientException(t);
        }
    }

    //------------------------------------------------------------------------------------------

    public AwsProvisionResponse provision(AwsProvisionRequest request) throws AwsClientException {
        // Prepare the response
        AwsProvisionResponse response = null;
        
        // The sequence is: key pair, security group, ingress rules, launch, poll until usable,
        // ping, tag. Progress is reported as 30, 50, then 55 to 85 while polling, then 90 and 100.
        // Anything created so far is recorded on the response, so the catch block can remove it.
        try {
            alerter.l7info("services.amazon.cloud.about.to.provision", new Object[] {request});
            response = new AwsProvisionResponse();
            
            // Connect to AWS
            AmazonEC2 ec2 = connect();
            
            // Create the keypair
            String keypairName = StandardCharsets.US_ASCII.newEncoder().canEncode(request.getInstanceName()) ?
                request.getInstanceName().trim() + "_" + UUID.randomUUID().toString() : UUID.randomUUID().toString();
            // The key pair name is the trimmed instance name plus "_" and a random UUID when the
            // name encodes in US-ASCII, otherwise the UUID alone; for "web" it becomes "web_"
            // followed by the UUID. The UUID keeps repeated provisioning from colliding.
            CreateKeyPairRequest createKeyPairRequest = new CreateKeyPairRequest(keypairName);
            CreateKeyPairResult ckpResult = ec2.createKeyPair(createKeyPairRequest);
            // The private key material exists only in this CreateKeyPair result, so the response
            // is the caller's only copy.
            response.setKeyMaterial(ckpResult.getKeyPair().getKeyMaterial()).setKeypairName(keypairName);
            
            // Create the security group
            String securityGroupName = keypairName;
            // The security group reuses the key pair name, so both share the same unique suffix.
            // With a null VPC id the group is created without one.
            String securityGroupId = createSecurityGroup(securityGroupName, request.getVpcId());
            response.setSecurityGroupName(securityGroupName);

            // Security group ID is returned only if a VPC Id was given
            if (request.getVpcId() != null) {
                // Without a VPC the response keeps a null group id, and later calls (rule setup
                // and terminate) then address the group by name.
                response.setSecurityGroupId(securityGroupId);
            }

            // Setup the security group rules
            String[] ipRanges = request.getInboundFilter().split(";");
            List<Integer[]> openPortRanges = new ArrayList();
            // Each entry is a {from, to} pair; a single port is written as the same value twice.
            openPortRanges.add(new Integer[] {request.getPort(), request.getPort()});		// Deployment port
            openPortRanges.add(new Integer[] {request.getDataPortRangeStart(), request.getDataPortRangeEnd()}); // Data ports
            openPortRanges.add(new Integer[] {2221 , 2221});

            // Also opens ICMP from the same ranges, because the last argument is true.
            setSecurityGroupRules(securityGroupName, response.getSecurityGroupId(), openPortRanges, ipRanges, true);
            
            // Check for stopped by user
            request.checkStopped().report(30);

            Instance instance;

            // If VPC was specified
            boolean hasInternetGateway = (request.getSubnetId() != null && hasInternetGateway(request.getSubnetId()));

            // The route-table lookup runs only when a subnet is given; with no subnet the flag
            // stays false, though the wait below still expects a public address in that case.
            alerter.l7info("services.amazon.cloud.has.gw", new Object[] {RenderingUtils.prettyEmpty(request.getInstanceName()), hasInternetGateway});

            try {
                String imageId = request.getImageId();
                String instanceType = request.getInstanceType();
                String subnetId = request.getSubnetId();
                String availabilityZoneId = request.getAvailabilityZoneId();

                // Network interface with the security group
                InstanceNetworkInterfaceSpecification networkInterfaceSpecification = null;
                // A subnet launch uses an explicit network interface, which carries the group by
                // id and gets a public IP only when the subnet routes to an internet gateway. The
                // interface is deleted along with the instance.
                if (subnetId != null) {
                    networkInterfaceSpecification = new InstanceNetworkInterfaceSpecification()
                        .withSubnetId(subnetId)
                        .withGroups(new String[]{securityGroupId})
                        .withDeviceIndex(0)
                        .withAssociatePublicIpAddress(hasInternetGateway)
                        .withDeleteOnTermination(true);
                }

                // Requests exactly one instance with no client token, so a retried call would
                // launch another instance. Placement is set only when an availability zone was
                // supplied.
                RunInstancesRequest riRequest = new RunInstancesRequest()
                        .withImageId(imageId)
                        .withInstanceType(InstanceType.fromValue(instanceType))
                        .withDisableApiTermination(false)
                        .withClientToken(null)
                        .withPlacement(availabilityZoneId == null ? null : new Placement(availabilityZoneId))
                        .withMinCount(1)                                // Launch the instance
                        .withMaxCount(1)
                        .withKeyName(keypairName);

                // Without a network interface, the group is listed by name on the request.
                if (networkInterfaceSpecification == null) {
                    // The two branches are exclusive: the group is passed either by name on the
                    // request or by id inside the interface, never both.
                    riRequest.withSecurityGroups(new String[]{securityGroupName});
                }
                if (networkInterfaceSpecification != null) {
                    riRequest.withNetworkInterfaces(new InstanceNetworkInterfaceSpecification[]{networkInterfaceSpecification});
                }

                RunInstancesResult runInstancesResult = ec2.runInstances(riRequest);
                // An empty reservation is turned into a localized error, so the code below can
                // always read the first instance.
                if (runInstancesResult.getReservation().getInstances().size() == 0) {
                    throw new AwsClientException(Lang.get("services.amazon.cloud.no.result"));
                }

                // Both branches of the catch below wrap the SDK error the same way, and the outer
                // catch then cleans up.
                instance = runInstancesResult.getReservation().getInstances().get(0);
            } catch (AmazonServiceException e) {
                // Do not retry
                if ("Unsupported".equalsIgnoreCase(e.getErrorCode())) {
                    throw new AwsClientException(e);
                } else {
                    throw new AwsClientException(e);
                }
            }

            // Recording the id on the response here makes the instance part of the cleanup if any
            // later step fails.
            String instanceId = instance.getInstanceId();
            response.setInstanceId(instanceId);
            
            // Wait for the instance to start and get its DNS addresses assigned
            request.checkStopped().report(50);
            
            // Waited time counts only the five-second sleeps, not the time spent in AWS calls.
            long waited = 0;                    // In milliseconds
            int progress = 50;                  
            // We wait for a public DNS only if the instance has an Internet gateway or no subnet at all
            boolean waitForPublicIpOrDns = (request.getSubnetId() == null || hasInternetGateway);
            // The loop ends when one of these flags is set or the time budget runs out.
            boolean available = false;
            boolean terminated = false;
            
            // Allows one extra attempt, 15 seconds later, if the very first poll fails; the flag
            // is cleared after the first pass, so later poll failures propagate at once.
            boolean retryGettingInstance = true;                // Only once, in case of exception
            
            while (true) {
                InstanceStateName state;
                
                try {
                    // Each pass reloads the instance so that state and addresses are current.
                    instance = getInstance(instanceId);                         // So we have a fresh copy of 'instance'
                } catch(AwsClientException e) {
                    if (!retryGettingInstance)
                        throw e;
                    
                    // If the instance retrieval failed for some reason retry once since the instance object is needed further
                    alerter.error(e);
                    Thread.sleep(15 * 1000);
                    instance = getInstance(instanceId);
                }

                retryGettingInstance = false;
                // fromValue maps the state name returned by AWS onto the SDK enum; Pending and
                // Stopping fall through to the default case and just keep waiting.
                state = InstanceStateName.fromValue(instance.getState().getName());

                switch (state) {
                    case Running:
                        // Have DNS or publicIP?
                        boolean hasPublicIpOrDns = !StringUtils.isEmpty(instance.getPublicDnsName()) ||
                                !StringUtils.isEmpty(instance.getPublicIpAddress());

                        // See if we're done here
                        if (!waitForPublicIpOrDns || hasPublicIpOrDns) {
                            // Ok - we're done here
                            // Wait one additional minute before reporting the instance as available
                            alerter.l7info("services.amazon.cloud.instance.running.but.waiting", 60L);
                            // The extra 60 seconds of sleep is not added to waited, so it does not
                            // use up the polling budget.
                            Utils.sleepPeacefully(60 * 1000L);
                            available = true;
                            break;
                        }

                        break;

                    case Terminated:
                    case ShuttingDown:
                        // Terminated or ShuttingDown ends the wait with available still false,
                        // which leads to the not-ready exception and cleanup.
                        terminated = true;

                        break;

                    default:
                        break;
                }

                // The loop sleeps 5 s per pass and stops once waited exceeds 600000 ms, that is
                // after 121 passes, about ten minutes plus the time spent in calls.
                Thread.sleep(5 * 1000);
                waited += 5 * 1000;
                
                // Exit the loop once the instance is available or terminated, or the time limit is exceeded
                if (available || terminated || waited > 600 * 1000) {
                    break;
                }
                
                // Report progress
                if (progress < 85) {
                    // Progress rises by 5 per pass from 50 and stops at 85: 55, 60 and so on up to
                    // 85, then stays there, so the later 90 report always goes up.
                    progress += 5;
                }
                request.checkStopped().report(progress);
            }
            
            // Was instance started?
            if (!available) {
                // Reached both on timeout and on termination; the message text does not match the
                // 600000 ms budget used by the loop.
                throw new AwsClientException("The instance is not ready in 900000ms");
            }
            
            request.checkStopped().report(90);
            
            //
            // At this point - instance is ready - we are good to proceed
            //
            
            String hostNameOrIp = CommonUtils.firstNonEmpty(instance.getPublicIpAddress(),
                                                            instance.getPublicDnsName(),
                                                            instance.getPrivateIpAddress(),
                                                            instance.getPrivateDnsName());
            
            // The address is picked in the order public IP, public DNS, private IP, private DNS,
            // so a subnet without an internet gateway is reached by its private IP. If it cannot
            // be pinged, provisioning fails and everything is cleaned up.
            if(!NetUtils.ping(hostNameOrIp)) {
                throw new AwsClientException(Lang.get("aws.services.transporter.deployment.cannot.ping"));
            }
            
            // Also set some Tags, identifications
            Map<String, String> finalTags = CollectionUtils.map("Name", request.getInstanceName());
            
            // Additional Tags
            if (request.getTags() != null) {
                // Caller tags are applied after Name, so a caller-supplied "Name" entry replaces
                // the instance name.
                finalTags.putAll(request.getTags());
            }
            
            // Tagging happens only after the instance is reachable, so a tagging failure also
            // triggers removal of the instance.
            createOrUpdateTags(instanceId, finalTags);
            
            request.checkStopped().report(100);

            return response;
            
        } catch (Exception e) {
            // Mark anything that was successfully launched as volatile object
            if (response != null && response.hasItems())
                terminateAndCreateVolatileObjectOnFailure(response.getInstanceId(), response.getKeypairName(),
                        response.getSecurityGroupName(), response.getSecurityGroupId());

            // The response is null only if the first log call failed; otherwise the created
            // resources are removed and, when the instance cannot be removed, it is reported as
            // volatile. The original error is then wrapped and thrown.
            throw new AwsClientException("Failed to provision the instance", e);
            
        }
    }

    //------------------------------------------------------------------------------------------
    
    // Method used to clean up in case of create failure
    /**
     * If the instance termination failed, create a Volatile object so it gets removed automatically
     */
    public boolean terminateAndCreateVolatileObjectOnFailure(@N String instanceId, @N String keypairName, @N String securityGroupName, @N String securityGroupId) {
        // Returns true only if terminate ran without throwing, reported the instance as
        // terminated, and no volatile report failed. Key pair or security group failures in the
        // result do not change the return value.
        AwsTerminationResult terminationResult = null;
        boolean success = true;

        try {
            terminationResult = terminate(instanceId, keypairName, securityGroupName, securityGroupId);

            // Not terminated? Report the failure
            if (!terminationResult.isInstanceTerminated()) {
                success = false;
            }
        } catch(Throwable t) {
            // Deal with the error - without causing a fault
            alerter.error(t);
            // A thrown error is logged, not rethrown, so callers already handling a failure are
            // not interrupted by a second one.
            success = false;
        } finally {
            // Create Volatile object on failure
            if (instanceId != null && (terminationResult == null || !terminationResult.isInstanceTerminated())) {
                // Only the instance is reported as volatile, and only when an id exists and
                // termination was not confirmed; a leftover key pair or security group is not
                // reported.
                try {
                    ReportObjectCreatedRequest reportObjectCreatedRequest = constructReportObjectCreatedRequest(AwsConstants.TYPE.AWS_EC2INSTANCE, instanceId);
                    volatileObjectService.create(reportObjectCreatedRequest);
                } catch (VolatileObjectServiceException e) {
                    alerter.error(e);
                    success = false;
                }
            }
        }

        return success;
    }

    /**
     * Builds a report for the AWS hypervisor that carries this discovery item id and region. It is
     * marked obsolete at once, so the object is removed instead of being tracked. Used for both
     * instances and volumes.
     */
    private ReportObjectCreatedRequest constructReportObjectCreatedRequest(HasTypeId objectType, String objectId) {
        CommonConstants.HvType hvType = CommonConstants.HvType.AWS;
        String integrationObjectType = AwsVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString();
        VolatileObjectInfo info = new AwsVolatileObjectInfo().setDiId(di.getId()).setRegion(regionId);
        return new ReportObjectCreatedRequest().setIntegrationObjectType(integrationObjectType)
                .setHvType(hvType).setObjectType(objectType).setObjectIdentifier(objectId).setObjectInfo(info)
                .setObsoleteImmediately(true);
    }

    /**
     * Each null argument skips its step. Failures in the terminate call, the key pair delete or
     * the security group delete are logged and recorded on the result rather than thrown. Only
     * errors outside these blocks, such as connecting, the state checks or an interrupted sleep,
     * are wrapped and thrown.
     */
    public AwsTerminationResult terminate(@N String instanceId, @N String keypairName, @N String securityGroupName, @N String securityGroupId) throws AwsClientException {

        try {
            // Starts with every part marked successful, and each failing step then clears its own
            // part.
            AwsTerminationResult result = AwsTerminationResult.allPositive();
            AmazonEC2 ec2 = connect();
            
            // Terminate the instance
            if (instanceId != null && !isTerminated(instanceId)) {
                // The terminate call is skipped when the instance is already Terminated or no
                // longer exists, since isTerminated treats a missing instance as terminated.
                try {
                    TerminateInstancesRequest tiRequest = new TerminateInstancesRequest().withInstanceIds(new String[] {instanceId});
                    ec2.terminateInstances(tiRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                    result.setInstanceTerminated(false, Utils.getDescription(t));
                }
            
                // Wait for the instance to get out of the way - so we can delete the security group
                for (long waited = 0; ; Thread.sleep(5 * 1000), waited += 5 * 1000) {
                    // Polls every 5 s and gives up at 15 minutes (900000 ms), marking the instance
                    // as not terminated with a timeout message. Waiting first lets the security
                    // group delete below succeed once nothing uses the group.
                    if (waited >= 15 * 60 * 1000) {
                        result.setInstanceTerminated(false, Lang.get("services.amazon.cloud.delete.instance.timeout"));
                        break;
                    }

                    // ShuttingDown does not count, so the wait continues until AWS reports
                    // Terminated or the instance is gone.
                    if (isTerminated(instanceId)) {
                        break;
                    }
                }
            }
            
            // Delete keypair
            try {
                if (keypairName != null) {
                    DeleteKeyPairRequest dkRequest = new DeleteKeyPairRequest(keypairName);
                    ec2.deleteKeyPair(dkRequest);
                }
            } catch (Throwable t) {
                alerter.error(t);
                result.setKeypairDeleted(false);
            }
            
            // Delete the security group
            try {
                // The security group is deleted even if the instance wait timed out, so the delete
                // may fail while the instance still uses the group; that failure is only recorded.
                if (securityGroupName != null) {
                    DeleteSecurityGroupRequest dsgRequest = new DeleteSecurityGroupRequest();
                    
                    // Security group id if available
                    if (securityGroupId != null) {
                        // The id is used when known, matching provision, which records an id only
                        // for groups created in a VPC.
                        dsgRequest.setGroupId(securityGroupId);
                    } else {
                        dsgRequest.setGroupName(securityGroupName);
                    }
                    
                    ec2.deleteSecurityGroup(dsgRequest);
                }
            } catch (Throwable t) {
                alerter.error(t);
                result.setSecurityGroupDeleted(false);
            }
            
            return result;
            
        } catch(Exception e) {
            throw new AwsClientException("Failed to terminate instance", e);
        }
    }

    //------------------------------------------------------------------------------------------
    
    public boolean isAlive(String instanceId) throws AwsClientException {
        // A missing instance, Terminated or ShuttingDown all count as not alive; Pending, Stopping
        // and Stopped count as alive.
        Instance instance = getInstance(instanceId, false);
        return instance != null && !InstanceStateName.Terminated.toString().equals(instance.getState().getName()) &&
                !InstanceStateName.ShuttingDown.toString().equals(instance.getState().getName());
    }
    
    /**
     * A missing instance counts as terminated, but one that is still ShuttingDown does not.
     */
    public boolean isTerminated(String instanceId) throws AwsClientException {
        Instance instance = getInstance(instanceId, false);
        return instance == null || InstanceStateName.Terminated.toString().equals(instance.getState().getName());
    }

    //------------------------------------------------------------------------------------------

    public void setSecurityGroupRules(String securityGroupName, @N String securityGroupId, List<Integer[]> openPortRanges, String[] ipRanges, boolean enableIcmpTraffic) throws AwsClientException {
        // Sends a single authorize request: one TCP permission per port range, plus an optional
        // ICMP permission, each allowing the same CIDR list. With an empty port list and ICMP off,
        // the request carries no permissions. Rules that already exist make EC2 reject the whole
        // request, and that surfaces as AwsClientException.
        try {
            List<IpPermission> ipPermissions = new ArrayList<>(openPortRanges.size());
            // The same IP ranges are applied to every permission
            Collection<IpRange> ipv4Ranges = new ArrayList<>();
            
            // Every string is used as a CIDR exactly as given; a blank entry is passed to AWS
            // unchanged.
            for (String ipRange : ipRanges) {
                ipv4Ranges.add(new IpRange().withCidrIp(ipRange));
            }

            for (Integer[] portRange : openPortRanges) {
                ipPermissions.add(new IpPermission()
                    .withIpProtocol("tcp")
                    .withIpv4Ranges(ipv4Ranges)
                    .withFromPort(portRange[0])
                    .withToPort(portRange[1]));

            }

            if (enableIcmpTraffic) {
                // From and to port -1 with protocol icmp means every ICMP type and code in EC2.
                ipPermissions.add(new IpPermission()
                    .withIpProtocol("icmp")
                    .withIpv4Ranges(ipv4Ranges)
                    .withFromPort(-1)
                    .withToPort(-1));
            }

            AuthorizeSecurityGroupIngressRequest authorizeSecurityGroupIngressRequest = new AuthorizeSecurityGroupIngressRequest().withIpPermissions(ipPermissions);
            
            // The group id takes precedence; the name is used only when no id is known.
            if (securityGroupId != null) {
                authorizeSecurityGroupIngressRequest.setGroupId(securityGroupId);
            } else {
                authorizeSecurityGroupIngressRequest.setGroupName(securityGroupName);
            }
            
            connect().authorizeSecurityGroupIngress(authorizeSecurityGroupIngressRequest);
            
        } catch(Throwable t) {
            throw new AwsClientException(t);
        }
    }
    
    //------------------------------------------------------------------------------------------
    
    // Remove one or more port ranges and ICMP traffic
    public void removeSecurityGroupRules(String securityGroupName, @N String securityGroupId, List<Integer[]> removePortRanges, boolean enableIcmpTraffic) throws AwsClientException {
        // Reads the group's current permissions and revokes those that match, so the revoke
        // request repeats the permission objects exactly as AWS returned them.
        try {
            SecurityGroup sg = getSecurityGroup(securityGroupName, securityGroupId);
            List<IpPermission> permissionsToRemove = new ArrayList<>(removePortRanges.size());
            
            // Find matching ranges and ICMP and copy them to the list
            for (IpPermission ipPermission : sg.getIpPermissions()) {
                // With the flag set, every ICMP permission is removed, whatever its types and
                // codes.
                if (enableIcmpTraffic && ipPermission.getIpProtocol().equals("icmp")) {
                    permissionsToRemove.add(ipPermission);
                    continue;
                }
                
                if (ipPermission.getIpProtocol().equals("tcp")) {
                    for (Integer[] portRange : removePortRanges) {
                        // A TCP permission is removed only when it lies entirely inside a
                        // requested range: a permission for 5000-5010 is removed by a request for
                        // 5000-6000, but one for 4000-6000 is kept.
                        if (ipPermission.getFromPort() >= portRange[0] && ipPermission.getToPort() <= portRange[1]) {
                            permissionsToRemove.add(ipPermission);
                        }
                    }
                }
            }
            
            // Remove values from security group
            if (permissionsToRemove.size() > 0) {
                // No request is sent when nothing matched, so calling with ranges that are not
                // present does nothing.
                RevokeSecurityGroupIngressRequest rsgiRequest = new RevokeSecurityGroupIngressRequest().withIpPermissions(permissionsToRemove);
                
                if (securityGroupId != null) {
                    rsgiRequest.withGroupId(securityGroupId);
                } else {
                    rsgiRequest.withGroupName(securityGroupName);
                }
                
                connect().revokeSecurityGroupIngress(rsgiRequest);
            }
        } catch(Throwable t) {
            throw new AwsClientException(t);
        }
    }

    //------------------------------------------------------------------------------------------
    
    public List<IpPermission> getIpPermissions(String securityGroupName, @N String securityGroupId) throws AwsClientException {
        // Fails with AwsClientException if the group cannot be found, because the lookup requires
        // the group to exist.
        return getSecurityGroup(securityGroupName, securityGroupId).getIpPermissions();
    }
    
    //------------------------------------------------------------------------------------------

    public boolean changeInstanceType(String instanceId, String newInstanceType, boolean waitForPublicIpOrDns) throws AwsClientException {

        // Stopping waits until the instance reports Stopped or about ten minutes pass.
        if (isRunning(instanceId)) {
            stop(instanceId);
        }

        // Returns false without changing anything if the instance is not Stopped at this point,
        // for example when the stop timed out or the instance was already Pending.
        if (isStopped(instanceId)) {
            Instance instance = getInstance(instanceId);
            String currentInstanceType = instance.getInstanceType();
            try {
                return doChangeInstanceType(instanceId, newInstanceType, waitForPublicIpOrDns);
            } catch(AwsClientException t) {
                // Rollback to current instance type if new instance type is not supported
                if (AwsUtils.isConfigurationNotSupportedException(t.getCause())) {
                    // The rollback sets the old type and starts the instance again, then the
                    // original error is rethrown; other errors are rethrown with the instance left
                    // stopped.
                    doChangeInstanceType(instanceId, currentInstanceType, waitForPublicIpOrDns);
                }
                throw t;
            }
        }

        return false;
    }

    /**
     * Sets the type attribute and then starts the instance, returning the result of start.
     */
    private boolean doChangeInstanceType(String instanceId, String newInstanceType, boolean waitForPublicIpOrDns)
        throws AwsClientException {

        try {
            ModifyInstanceAttributeRequest modifyInstanceAttributeRequest = new ModifyInstanceAttributeRequest(instanceId, InstanceAttributeName.InstanceType);
            modifyInstanceAttributeRequest.withValue(newInstanceType);
            connect().modifyInstanceAttribute(modifyInstanceAttributeRequest);
            // start() is called only when the modify call succeeded; its result is returned, so
            // false means the instance did not come back in time.
            return start(instanceId, waitForPublicIpOrDns);

        } catch (AwsClientException t) {
            // Disable Instance Optimization if new instance type is not EBS Optimized
            if (AwsUtils.isEbsOptimizedNotSupportedException(t.getCause())) {
                // Disable EBS Optimized option for current instance to change its type
                ModifyInstanceAttributeRequest modifyInstanceAttributeRequest = new ModifyInstanceAttributeRequest()
                        .withInstanceId(instanceId)
                        .withEbsOptimized(false);
                // After turning off EBS optimization the type is not set again; the instance is
                // started with whatever type it then has.
                connect().modifyInstanceAttribute(modifyInstanceAttributeRequest);
                return start(instanceId, waitForPublicIpOrDns);
            }
            throw t;
        }
    }

    //------------------------------------------------------------------------------------------

    public boolean checkAndStartIfNeeded(String instanceId, boolean waitForPublicIpOrDns) throws AwsClientException {
        // Short-circuits, so a running or pending instance returns false without any start
        // request.
        return isStopped(instanceId) && start(instanceId, waitForPublicIpOrDns);
    }

    //------------------------------------------------------------------------------------------
    
    public boolean isRunning(String instanceId) throws AwsClientException {
        // Requires the instance to exist; a missing instance throws instead of returning false.
        Instance instance = getInstance(instanceId);
        return InstanceStateName.Running.toString().equals(instance.getState().getName());
    }

    //------------------------------------------------------------------------------------------

    public boolean isStopped(String instanceId) throws AwsClientException {
        Instance instance = getInstance(instanceId);
        return InstanceStateName.Stopped.toString().equals(instance.getState().getName());
    }

    //------------------------------------------------------------------------------------------

    private boolean start(String instanceId, boolean waitForPublicIpOrDns) throws AwsClientException {
        // Waits for a public address when asked, has no progress listener, and does not return
        // early after sending the request.
        return start(instanceId, waitForPublicIpOrDns, false, null);
    }

    /**
     * Polls every 5 s. A Stopped instance gets one start request; a Stopping instance is waited on
     * until Stopped and then started. The method returns true once the instance is Running and, if
     * required, has a public IP or DNS name; it returns false on ShuttingDown, Terminated, a stop
     * signalled by the listener, or timeout.
     */
    public boolean start(String instanceId, boolean waitForPublicIpOrDns, boolean initiateOnly,
                         @N ProgressListener progressListener)  throws AwsClientException {

        try {
            alerter.l7info("services.amazon.cloud.start.start");

            long waited = 0;
            boolean startSent = false;
            int progress = 0;

            do {
                Instance instance = getInstance(instanceId);

                switch (InstanceStateName.fromValue(instance.getState().getName())) {
                    case Running:
                        // Have DNS or publicIP?
                        boolean hasPublicIpOrDns = !StringUtils.isEmpty(instance.getPublicDnsName()) ||
                            !StringUtils.isEmpty(instance.getPublicIpAddress());

                        // See if we're done here
                        if (!waitForPublicIpOrDns || hasPublicIpOrDns) {
                            // Ok - we're done here
                            // Wait one additional minute before reporting the instance as started
                            alerter.l7info("services.amazon.cloud.instance.running.but.waiting", 60L);
                            Utils.sleepPeacefully(60 * 1000L);
                            return true;
                        }

                        break;

                    case ShuttingDown:
                    case Terminated:
                        return false;

                    case Stopped:
                        // startSent keeps a slow transition from triggering a second start
                        // request. With initiateOnly the method returns true as soon as the
                        // request is sent, without waiting for Running.
                        if (!startSent) {
                            // Start
                            List<String> instances = new ArrayList<>();
                            instances.add(instanceId);
                            StartInstancesRequest siRequest = new StartInstancesRequest(instances);
                            connect().startInstances(siRequest);
                            startSent = true;
                            alerter.l7info("services.amazon.cloud.discovery.instance.start.sent");
                            if (initiateOnly) {
                                return true;
                            }
                        }

                        break;

                    default:
                        break;
                }

                // The stop signal is checked once per pass, after the state has been handled, so a
                // start request may already have been sent.
                if (progressListener != null && progressListener.isStopped()) {
                    return false;
                }

                if (progressListener != null) {
                    // Progress goes 5, 10 and so on up to 95 and then stays there, so a completed
                    // start is never reported as 100. A high-precision listener gets the value
                    // times 100, for example 9500.
                    if (progress <= 90) { // don't exceed 95%.
                        progress += 5;
                    }
                    if (progressListener.isHighPrecision()) {
                        progressListener.report(progress * 100);
                    } else {
                        progressListener.report(progress);
                    }
                }

                // Important - the instance must start and report running after being told
                Thread.sleep(5 * 1000);
                // The loop continues while waited <= 600000 ms, so it ends after 121 passes, about
                // ten minutes of sleeping.
                waited += 5 * 1000;

                // Continue waiting if we didn't exceed the physical limit
            } while (waited <= 5 * 60 * 2 * 1000);

            // Timeout returns false rather than throwing; only failed calls or an interrupted
            // sleep end up in the catch.
            return false;

        } catch(Exception e) {
            throw new AwsClientException(e);
        }
    }

    //------------------------------------------------------------------------------------------

    public boolean stop(String instanceId) throws AwsClientException {
        // Waits for the stop to finish and reports no progress.
        return stop(instanceId, false, null);
    }

    /**
     * Mirrors start: a Running instance gets one stop request, and Pending or Stopping are waited
     * on. It returns true once the instance is Stopped, or right after sending the request with
     * initiateOnly, and false on ShuttingDown, Terminated, a listener stop or after about ten
     * minutes.
     */
    public boolean stop(String instanceId, boolean initiateOnly, @N ProgressListener progressListener)
            throws AwsClientException {

        try {
            alerter.l7info("services.amazon.cloud.stop.start");

            long waited = 0;
            boolean stopSent = false;
            int progress = 0;

            do {
                Instance instance = getInstance(instanceId);

                switch (InstanceStateName.fromValue(instance.getState().getName())) {
                    case Running:
                        if (!stopSent) {
                            // Stop requested via AWS API
                            List<String> instances = new ArrayList<>();
                            instances.add(instanceId);
                            StopInstancesRequest siRequest = new StopInstancesRequest(instances);
                            connect().stopInstances(siRequest);
                            stopSent = true;
                            if (initiateOnly) {
                                return true;
                            }
                        }

                        break;

                    case ShuttingDown:
                    case Terminated:
                        return false;

                    case Stopped:
                        // Checked on every pass, so an instance that is already stopped returns
                        // true without any request.
                        return true;

                    default:
                        break;
                }

                if (progressListener != null && progressListener.isStopped()) {
                    return false;
                }

                if (progressListener != null) {
                    if (progress <= 90) { // don't exceed 95%.
                        progress += 5;
                    }
                    if (progressListener.isHighPrecision()) {
                        progressListener.report(progress * 100);
                    } else {
                        progressListener.report(progress);
                    }
                }

                // Important - the instance must stop and report stopped after being told
                Thread.sleep(5 * 1000);
                waited += 5 * 1000;

                // Continue waiting if we didn't exceed the physical limit
            } while (waited <= 5 * 60 * 2 * 1000);

            // Timeout returns false rather than throwing; progress follows the same 5 to 95 steps
            // as start.
            return false;

        } catch(Exception e) {
            throw new AwsClientException(e);
        }
    }

    //------------------------------------------------------------------------------------------

    public String createAndAttach(String instanceId, String volumeName, String deviceName, long volumeSize, String volumeType) throws AwsClientException {
        // A size of zero or less becomes 1, in the GiB unit CreateVolumeRequest uses. The volume
        // is created in the instance's availability zone before it is attached.
        String volumeId = createVolume(instanceId, volumeName, volumeSize <= 0 ? 1 : volumeSize, volumeType);
        try {
            attachVolume(volumeId, instanceId, deviceName);
            return volumeId;
        } catch (Throwable t) {
            // When attaching fails, the new volume is force-removed, or reported as volatile if
            // removal fails, so a failed attach does not leave an orphan volume; the original
            // error is then wrapped.
            removeVolumeAndCreateVolatileObjectOnFailure(volumeId, true);
            throw new AwsClientException(t);
        }
    }

    public List<Volume> getAttachedVolumes(String instanceId) throws AwsClientException {
        try {
            DescribeVolumesRequest dvRequest = new DescribeVolumesRequest()
                .withFilters(new Filter("attachment.instance-id").withValues(new String[]{instanceId}));
            // Filters on attachment.instance-id, so only volumes currently attached to the
            // instance are returned, whatever their state.
            DescribeVolumesResult dvResult = connect().describeVolumes(dvRequest);
            return dvResult.getVolumes();
        } catch (Throwable t) {
            throw new AwsClientException(t);
        }
    }

    /**
     * Each removal handles its own failure by logging and reporting the volume as volatile, so one
     * failing volume does not stop the others.
     */
    public void cleanupVolumes(List<Volume> volumeList) {
        for(Volume volume: volumeList) {
            removeVolumeAndCreateVolatileObjectOnFailure(volume.getVolumeId(), true);
        }
    }

    /**
     * Same as cleanupVolumes but takes volume ids; detaching is forced for each one.
     */
    public void cleanupVolumes2(List<String> volumeList) {
        for(String volumeId: volumeList) {
            removeVolumeAndCreateVolatileObjectOnFailure(volumeId, true);
        }
    }

    /**
     * Creates the volume in the instance's zone, tags it with the given name and waits up to ten
     * minutes for it to become Available. A volume that is still not Available is returned anyway,
     * with only a failure message logged.
     */
    private String createVolume(String instanceId, String volumeName, long volumeSize, String volumeType) throws AwsClientException {
        
        try {
            alerter.l7info("services.amazon.cloud.volume.create.start", volumeName, instanceId, RenderingUtils.prettyGBytes(volumeSize));

            Instance instance = getInstance(instanceId);
            
            if (instance == null) {
                throw new AwsClientException(Lang.get("services.amazon.cloud.cannot.find.instance", instanceId));
            }
            
            // EBS volumes can attach only to instances in the same availability zone, so the zone
            // comes from the instance.
            String zone = instance.getPlacement().getAvailabilityZone();
            
            // The size is cast from long to int for the SDK request.
            CreateVolumeRequest cvr = new CreateVolumeRequest((int)volumeSize, zone);
            cvr.setVolumeType(volumeType);

            CreateVolumeResult result = connect().createVolume(cvr);
            Volume volume = result != null ? result.getVolume() : null;
            boolean wasAvailable = false;

            if (volume != null) {
                createOrUpdateTags(volume.getVolumeId(), CollectionUtils.map("Name", volumeName));
                // Tagging happens before the wait, so the volume already carries its name while it
                // is being created.
                wasAvailable = waitForVolumeStateChange(volume.getVolumeId(), VolumeState.Available, 10 * 60 * 1000);
            }

            if (volume != null && wasAvailable) {
                alerter.l7info("services.amazon.cloud.volume.create.done", volumeName);
            } else {
                alerter.l7info("services.amazon.cloud.volume.create.failed", volumeName);
            }

            return volume == null ? null : volume.getVolumeId();
            
        } catch (Throwable t) {
            throw new AwsClientException(t);
        }
    }

    /**
     * Makes up to three attach attempts, each waiting up to six minutes for Attached. Before the
     * second and third attempts the volume is force-detached and the method pauses 10 s. After
     * success it asks for DeleteOnTermination on the device mapping.
     */
    private void attachVolume(String volumeId, String instanceId, String device)
            throws AwsClientException {
        
        try {
            alerter.l7info("services.amazon.cloud.volume.attach.start", volumeId, device, instanceId);

            boolean wasAttached = false;
            for (int i = 0; i < 3; i++)
            {
                if (i > 0) {
                    alerter.l7warn("services.amazon.cloud.volume.attach.timeout", volumeId, device, instanceId);
                    // The detach result is not checked; the pause gives AWS time before the volume
                    // is attached again.
                    detachVolume(volumeId, true);   // forced detach before retrying
                    Thread.sleep(10 * 1000);    // pause between detach and attach

                    alerter.l7warn("services.amazon.cloud.volume.attach.retry", volumeId, device, instanceId);
                }
                AttachVolumeRequest avr = new AttachVolumeRequest(volumeId, instanceId, device);

                connect().attachVolume(avr);
                // sourceState is null, so a missing attachment only makes the wait continue rather
                // than fail.
                wasAttached = waitForVolumeAttachmentStateChange(volumeId, null, VolumeAttachmentState.Attached, 6 * 60 * 1000);
                if (wasAttached) {
                    break;
                }
            }

            // Attached?
            if (!wasAttached) {
                throw new AwsClientException(Lang.get("services.amazon.cloud.volume.attach.failed", volumeId, device));
            }

            // No need to wait for "delete on termination" too
            ModifyInstanceAttributeRequest miar = new ModifyInstanceAttributeRequest()
                .withInstanceId(instanceId)
                .withAttribute("blockDeviceMapping")
                .withBlockDeviceMappings(new InstanceBlockDeviceMappingSpecification()
                    .withDeviceName(device)
                    .withEbs(new EbsInstanceBlockDeviceSpecification()
                        .withVolumeId(volumeId)
                        .withDeleteOnTermination(true)))
                .withValue("true");
            // if this failed, don't fail everything for that: delete on termination is a pretty much secondary feature
            try {
                // A failure here is logged only, so the volume stays attached but may outlive the
                // instance.
                connect().modifyInstanceAttribute(miar);
            } catch (Throwable t) {
                alerter.error(t);
            }

            alerter.l7info("services.amazon.cloud.volume.attach.done", volumeId);

        } catch (AwsClientException e) {
            // Rethrown as it is so the localized attach failure is not wrapped a second time.
            throw e;
        } catch(Throwable t) {
            throw new AwsClientException(t);
        }
    }

    public void removeVolume(String volumeId, boolean force) throws AwsClientException {
        try {
            try {
                // Looks the volume up without requiring it to exist, and detaches only when it is
                // in-use. Lookup or detach errors are logged, and the delete is still attempted.
                Volume volume = getVolume(volumeId, false);
                if (volume != null && VolumeState.InUse.equals(VolumeState.fromValue(volume.getState()))) {
                    detachVolume(volumeId, force);
                }
            } catch (Throwable t) {
                alerter.error(t);//report and continue, it is not critical for the main logic to remove detached volumes.
            }

            // Any delete failure, including a volume that is still attached, is wrapped and thrown
            // to the caller.
            DeleteVolumeRequest deleteVolumeRequest = new DeleteVolumeRequest(volumeId);
            connect().deleteVolume(deleteVolumeRequest);
        } catch (Throwable t) {
            throw new AwsClientException(t);
        }
    }

    public void removeVolumeAndCreateVolatileObjectOnFailure(String volumeId, boolean force) {
        try {
            // Never throws AwsClientException: if removal fails, the volume is reported as
            // volatile and a warning is logged, which lets callers carry on with other volumes.
            removeVolume(volumeId, force);
        } catch (AwsClientException t) {
            try {
                ReportObjectCreatedRequest reportObjectCreatedRequest = constructReportObjectCreatedRequest(AwsConstants.TYPE.AWS_VOLUME, volumeId);
                volatileObjectService.create(reportObjectCreatedRequest);
            } catch (VolatileObjectServiceException e) {
                alerter.error(e);
            }
            // Don't throw the error - allow other Volumes (in case of multiple vmOperations) be deleted
            // Just report the error
            alerter.l7warn("services.amazon.cloud.delete.volume.fail", volumeId, Utils.getDescription(t));
        }
    }

    private boolean detachVolume(String volumeId, boolean force) throws AwsClientException {
        try {
            DetachVolumeRequest dvRequest = new DetachVolumeRequest(volumeId).withForce(force);
            connect().detachVolume(dvRequest);
            // Returns whether the attachment reached Detached within ten minutes; the callers in
            // this class ignore the result.
            return waitForVolumeAttachmentStateChange(volumeId, null, VolumeAttachmentState.Detached, 10 * 60 * 1000);
        } catch (Throwable t) {
            throw new AwsClientException(t);
        }
    }

    /**
     * Polls every 5 s until the single attachment reaches targetState or timeout runs out; a
     * six-minute timeout allows 72 polls. When sourceState is given, the first state seen must be
     * in it and a missing volume or attachment fails at once. When it is null, a missing
     * attachment counts as success for a Detached target and as still waiting otherwise.
     */
    private boolean waitForVolumeAttachmentStateChange(String volumeId, @N Set<VolumeAttachmentState> sourceState, VolumeAttachmentState targetState, long timeout)
            throws AwsClientException, InterruptedException {

        long waited = 0;
        // With no source set the source check is treated as already passed.
        boolean sourceStateChecked = sourceState == null;
        do {
            Volume volume = getVolume(volumeId);

            if (volume != null) {
                List<VolumeAttachment> attachments = volume.getAttachments();
                // Only a volume with exactly one attachment is checked; zero or several
                // attachments take the no-attachment path.
                if (attachments != null && attachments.size() == 1) {
                    alerter.l7info("services.amazon.cloud.volume.info2", volumeId, attachments.get(0).getState());
                    if (!sourceStateChecked) {
                        // The source set is checked only on the first observation where an
                        // attachment is present; after that only the target matters.
                        if (!sourceState.contains(VolumeAttachmentState.fromValue(attachments.get(0).getState()))) {
                            return false; //source state is needed to assume that attachment process was intiated
                        } else {
                            sourceStateChecked = true;
                        }
                    }

                    if (targetState.equals(VolumeAttachmentState.fromValue(attachments.get(0).getState()))) {
                        return true;
                    }
                } else {
                    if (sourceState != null) {
                        return false; // attachment was there before and = no attachment state is incorrect
                    } else if (VolumeAttachmentState.Detached.equals(targetState)) {
                        // A volume with no attachment already counts as detached, so waiting for
                        // Detached ends here.
                        return true; // = no attachment for detach target state
                    } else {
                        alerter.l7info("services.amazon.cloud.volume.attach.wait", volumeId); //wait when attachs will apper
                    }
                }
            } else {
                if (sourceState != null) {
                    return false; //volume was there and = no volume state is incorrect
                } else {
                    alerter.l7error("services.amazon.cloud.volume.not.found2", volumeId);
                }
            }

            Thread.sleep(5 * 1000);
            waited += 5 * 1000;
        } while (waited < timeout);

        // Reached only on timeout; waited counts sleep time only.
        return false;
    }
    
    /**
     * Polls every 5 s until the volume's state equals targetState, and returns false once the
     * sleeps add up to timeout; ten minutes means up to 120 sleeps.
     */
    private boolean waitForVolumeStateChange(String volumeId, VolumeState targetState, long timeout) throws AwsClientException, InterruptedException {
        long waited = 0;

        while(true) {
            Volume volume = getVolume(volumeId);
            
            if (volume == null) {
                alerter.l7error("services.amazon.cloud.volume.not.found", volumeId);
                return true;
            }
            
            alerter.l7info("services.amazon.cloud.volume.info", volumeId, volume.getState());
            
            if (targetState.equals(VolumeState.fromValue(volume.getState()))) {
                return true;
            }
            
            // The timeout is checked after the sleep, so the state is always read at least once.
            Thread.sleep(5 * 1000);
            waited += 5 * 1000;
            
            if (waited >= timeout) {
                return false;
            }			
        }
        
    }

    /**
     * Reads the first instance of the first reservation. An AWS not-found error gives null instead
     * of an exception, and mustExist then turns a null result into a localized error; other SDK
     * errors are wrapped.
     */
    private Instance getInstance(String instanceId, boolean mustExist) throws AwsClientException {
        Instance instance = null;
        try {
            DescribeInstancesRequest request = new DescribeInstancesRequest().withInstanceIds(new String[] {instanceId});
            DescribeInstancesResult result = connect().describeInstances(request);

            List<Reservation> reservations = result.getReservations();
            if (reservations.size() > 0) {
                List<Instance> instances = reservations.get(0).getInstances();
                
                if (instances.size() > 0) {
                    instance = instances.get(0);
                }
            }
        } catch (AmazonServiceException ex) {
            if (!AwsUtils.isInstanceNotFoundException(ex)) {
                throw new AwsClientException(ex);
            }
        }

        if (instance == null && mustExist) {
            throw new AwsClientException(Lang.get("services.amazon.cloud.cannot.find.instance", instanceId));
        }
        
        return instance;
    }

    /**
     * Requires the instance to exist, so callers get an exception instead of null.
     */
    public Instance getInstance(String instanceId) throws AwsClientException {
        return getInstance(instanceId, true);
    }

    private Volume getVolume(String volumeId, boolean mustExist) throws AwsClientException {
        Volume volume = null;
        try {
            DescribeVolumesRequest dvr = new DescribeVolumesRequest().withVolumeIds(new String[] {volumeId});
            DescribeVolumesResult dvResult = connect().describeVolumes(dvr);

            // A volume is returned only when exactly one matches; a not-found error or an empty
            // result gives null, which fails when mustExist is set.
            if (dvResult.getVolumes() != null && dvResult.getVolumes().size() == 1) {
                volume = dvResult.getVolumes().get(0);
            }
        } catch (AmazonServiceException ex) {
            if (!AwsUtils.isVolumeNotFoundException(ex)) {
                throw new AwsClientException(ex);
            }
        }

        if (volume == null && mustExist) {
            throw new AwsClientException(Lang.get("services.amazon.cloud.cannot.find.volume", volumeId));
        }

        return volume;
    }

    /**
     * Requires the volume to exist; both wait methods use this form, so a vanished volume ends the
     * wait with an exception.
     */
    private Volume getVolume(String volumeId) throws AwsClientException {
        return getVolume(volumeId, true);
    }

    private SecurityGroup getSecurityGroup(String securityGroupName, @N String securityGroupId, boolean mustExist) throws AwsClientException {
        SecurityGroup securityGroup = null;
        try {
            DescribeSecurityGroupsRequest dsgRequest = new DescribeSecurityGroupsRequest();

            // Looks up by id when known, otherwise by name; a not-found error gives null, and
            // mustExist then throws with the id in the message.
            if (securityGroupId != null) {
                dsgRequest.withGroupIds(new String[] {securityGroupId});
            } else {
                dsgRequest.withGroupNames(new String[] {securityGroupName});
            }

            DescribeSecurityGroupsResult dsgResult = connect().describeSecurityGroups(dsgRequest);

            if (dsgResult.getSecurityGroups().size() > 0) {
                securityGroup = dsgResult.getSecurityGroups().get(0);
            }
        } catch (AmazonServiceException ex) {
            if (!AwsUtils.isSecurityGroupNotFoundException(ex)) {
                throw new AwsClientException(ex);
            }
        }

        if (securityGroup == null && mustExist) {
            throw new AwsClientException(Lang.get("services.amazon.cloud.cannot.find.security.group", securityGroupId));
        }
        
        return securityGroup;
    }

    private SecurityGroup getSecurityGroup(String securityGroupName, @N String securityGroupId) throws AwsClientException {
        return getSecurityGroup(securityGroupName, securityGroupId, true);
    }

    private String createSecurityGroup(String groupName, @N String vpcId) throws AwsClientException {
        // The description is a localized text that includes the application company name from
        // BrandingResolver.
        String description = Lang.get("services.amazon.cloud.security.group.description", BrandingResolver.getApplicationCompany());
        CreateSecurityGroupRequest createSecurityGroupRequest = new CreateSecurityGroupRequest().withGroupName(groupName)
            .withVpcId(vpcId)
            .withDescription(description);
        CreateSecurityGroupResult csgResult = connect().createSecurityGroup(createSecurityGroupRequest);
        // Returns the id AWS assigned; provision keeps it only when a VPC was given.
        return csgResult.getGroupId();
    }

    public boolean hasInternetGateway(String subnetId) throws AwsClientException {
        // Looks at the route tables matched by the association.subnet-id filter and returns true
        // at the first route whose gateway id starts with "igw-". SDK errors from this call are
        // not wrapped.
        DescribeRouteTablesResult describeRouteTablesResult = connect().describeRouteTables(new DescribeRouteTablesRequest()
            .withFilters(new Filter("association.subnet-id").withValues(subnetId)));
        boolean hasInternetGateway = false;

        iterate_routetables:
        for (RouteTable routeTable:describeRouteTablesResult.getRouteTables()) {
            for (Route route:routeTable.getRoutes()) {
                String gateWayId = route.getGatewayId();
                // A route with a null gateway id, such as one through a NAT or another target, is
                // skipped.
                if (gateWayId != null && gateWayId.startsWith("igw-")) {
                    hasInternetGateway = true;
                    break iterate_routetables;
                }
            }
        }
        return hasInternetGateway;
    }

    public boolean subnetExists(String subnetId) throws AwsClientException {
        try {
            DescribeSubnetsResult describeSubnetsResult = connect().describeSubnets(new DescribeSubnetsRequest().withSubnetIds(subnetId));
            return describeSubnetsResult.getSubnets().size() > 0;
        } catch (AmazonServiceException ex) {
            // The not-found error gives false; any other AmazonServiceException is rethrown
            // without wrapping.
            if (AwsUtils.isSubnetNotFoundException(ex)) {
                return false;
            } else {
                throw ex;
            }
        }
    }

    /**
     * Builds a complete public network: a VPC, an internet gateway attached to it, a route table
     * with a default route to the gateway, and one subnet that maps public IPs and is associated
     * with that table. Returns the VPC id and subnet id. Each created resource is tagged as
     * created by this code and named.
     */
    public Pair<String, String> createProductNetwork() throws AwsClientException {
        String vpcId = null, igwId = null, routeTableId = null, subnetId = null;
        // The client is obtained outside the try, so a connect failure is thrown before anything
        // is created and needs no cleanup.
        AmazonEC2 ec2 = connect();
        try {
            Map<String, String> tags = new HashMap<>();
            // The same map is reused for each resource: the created marker stays, and Name is
            // overwritten with the name for the current resource before each tagging call.
            tags.put(AwsTransporterDeploymentConstants.NAKIVO_CREATED_TAG, Boolean.TRUE.toString());
            String applicationCompany = BrandingResolver.getApplicationCompany();

            // create VPC
            CreateVpcRequest createVpcRequest = new CreateVpcRequest(AwsTransporterDeploymentConstants.PRODUCT_VPC_CIDR_BLOCK);
            CreateVpcResult createVpcResult = ec2.createVpc(createVpcRequest);
            vpcId = createVpcResult.getVpc().getVpcId();
            tags.put("Name", Lang.get("services.amazon.cloud.product.vpc.name", applicationCompany));
            createOrUpdateTags(vpcId, tags);

            // create Internet Gateway
            CreateInternetGatewayRequest createInternetGatewayRequest = new CreateInternetGatewayRequest();
            CreateInternetGatewayResult createInternetGatewayResult = ec2.createInternetGateway(createInternetGatewayRequest);
            igwId = createInternetGatewayResult.getInternetGateway().getInternetGatewayId();
            tags.put("Name", Lang.get("services.amazon.cloud.product.internet.gateway.name", applicationCompany));
            createOrUpdateTags(igwId, tags);

            // attach internet gateway to the VPC
            AttachInternetGatewayRequest attachInternetGatewayRequest = new AttachInternetGatewayRequest().withVpcId(vpcId).withInternetGatewayId(igwId);
            // The gateway must be attached before a route can point at it.
            ec2.attachInternetGateway(attachInternetGatewayRequest);

            // create Route Table
            CreateRouteTableRequest createRouteTableRequest = new CreateRouteTableRequest().withVpcId(vpcId);
            CreateRouteTableResult createRouteTableResult = ec2.createRouteTable(createRouteTableRequest);
            routeTableId = createRouteTableResult.getRouteTable().getRouteTableId();
            tags.put("Name", Lang.get("services.amazon.cloud.product.route.table.name", applicationCompany));
            createOrUpdateTags(routeTableId, tags);

            // create Route so that Subnet traffic goes to the Internet Gateway
            CreateRouteRequest createRouteRequest = new CreateRouteRequest().withDestinationCidrBlock("0.0.0.0/0").withRouteTableId(routeTableId).withGatewayId(igwId);
            ec2.createRoute(createRouteRequest);

            // create Subnet
            CreateSubnetRequest createSubnetRequest = new CreateSubnetRequest(vpcId, AwsTransporterDeploymentConstants.PRODUCT_VPC_CIDR_BLOCK);
            // The subnet uses the same CIDR block constant as the VPC, so it covers the whole VPC
            // address range.
            CreateSubnetResult createSubnetResult = ec2.createSubnet(createSubnetRequest);
            subnetId = createSubnetResult.getSubnet().getSubnetId();

            // enable public IP addresses for this subnet
            ModifySubnetAttributeRequest modifySubnetAttributeRequest = new ModifySubnetAttributeRequest().withSubnetId(subnetId).withMapPublicIpOnLaunch(true);
            // With this attribute, instances launched in the subnet get a public IPv4 address by
            // default.
            ec2.modifySubnetAttribute(modifySubnetAttributeRequest);
            tags.put("Name", Lang.get("services.amazon.cloud.product.subnet.name", applicationCompany));
            createOrUpdateTags(subnetId, tags);

            // associate Subnet to the Route Table
            AssociateRouteTableRequest associateRouteTableRequest = new AssociateRouteTableRequest().withRouteTableId(routeTableId).withSubnetId(subnetId);
            // The explicit association is what hasInternetGateway finds through its
            // association.subnet-id filter.
            ec2.associateRouteTable(associateRouteTableRequest);

            return new ImmutablePair<>(vpcId, subnetId);
        } catch (Throwable t) {
            // Deletes whatever was created, in reverse order: subnet, route table, gateway, VPC.
            // All deletes share one try, so the first delete that fails ends the cleanup and is
            // only logged.
            try {
                if (subnetId != null) {
                    ec2.deleteSubnet(new DeleteSubnetRequest(subnetId));
                }
                if (routeTableId != null) {
                    ec2.deleteRouteTable(new DeleteRouteTableRequest().withRouteTableId(routeTableId));
                }
                if (igwId != null) {
                    ec2.deleteInternetGateway(new DeleteInternetGatewayRequest().withInternetGatewayId(igwId));
                }
                if (vpcId != null) {
                    ec2.deleteVpc(new DeleteVpcRequest(vpcId));
                }
            } catch (Throwable t1) {
                alerter.error(t1);
            }
            // The original failure is the one thrown; any cleanup error is only logged.
            throw new AwsClientException(t);
        }
    }
}
