/*
 * Discovers the EC2 and S3 resources of an AWS account into AwsDiscoveryContext objects and diffs
 * a fresh context against a stored one. discover runs one task per selected region, bounded by a
 * semaphore. Each task builds its own context through collectEc2Entities, which runs one more task
 * per instance through discoverInstance, and through collectS3Entities. It then merges that
 * context into the shared result under REGION_DISCOVERY_LOCK. Every entity is keyed by a UUID of
 * access key, region id and AWS id built by toUuid. compare matches old and new items on that
 * UUID, with or without the access key part, and splits them into insert, delete and update
 * contexts. The public single-item methods create their own EC2 client and build the same model
 * objects for one id.
 */
package com.company.product.hypervisors.aws.discovery.core.util;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.AvailabilityZone;
import com.amazonaws.services.ec2.model.BlockDeviceMapping;
import com.amazonaws.services.ec2.model.DescribeAvailabilityZonesResult;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.DescribeImagesResult;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.DescribeKeyPairsResult;
import com.amazonaws.services.ec2.model.DescribeNetworkInterfacesRequest;
import com.amazonaws.services.ec2.model.DescribeNetworkInterfacesResult;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsRequest;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsResult;
import com.amazonaws.services.ec2.model.DescribeSubnetsRequest;
import com.amazonaws.services.ec2.model.DescribeSubnetsResult;
import com.amazonaws.services.ec2.model.DescribeTagsRequest;
import com.amazonaws.services.ec2.model.DescribeTagsResult;
import com.amazonaws.services.ec2.model.DescribeVolumeAttributeRequest;
import com.amazonaws.services.ec2.model.DescribeVolumeAttributeResult;
import com.amazonaws.services.ec2.model.DescribeVolumesRequest;
import com.amazonaws.services.ec2.model.DescribeVolumesResult;
import com.amazonaws.services.ec2.model.DescribeVpcsRequest;
import com.amazonaws.services.ec2.model.DescribeVpcsResult;
import com.amazonaws.services.ec2.model.EbsBlockDevice;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.GroupIdentifier;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceStateName;
import com.amazonaws.services.ec2.model.KeyPairInfo;
import com.amazonaws.services.ec2.model.NetworkInterfacePrivateIpAddress;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.amazonaws.services.ec2.model.Subnet;
import com.amazonaws.services.ec2.model.TagDescription;
import com.amazonaws.services.ec2.model.VolumeAttachment;
import com.amazonaws.services.ec2.model.VolumeAttributeName;
import com.amazonaws.services.ec2.model.Vpc;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectLockConfigurationRequest;
import com.amazonaws.services.s3.model.HeadBucketRequest;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.amazonaws.services.s3.model.VersionListing;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem.TYPE;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.NetworkInterface;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Tag;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.hypervisors.aws.discovery.core.util.SupportedRegions.SupportedRegion;
import com.company.product.hypervisors.aws.discovery.core.util.call.CollectEc2EntitiesResponse;
import com.company.product.hypervisors.aws.discovery.core.util.call.CollectS3EntitiesResponse;
import com.company.product.hypervisors.aws.discovery.core.util.call.CollectS3EntitiesResponse.BucketInfo;
import com.company.product.hypervisors.aws.discovery.core.util.call.DiscoverVolumesAndNetworkInterfacesResponse;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.AwsTransporterDeploymentConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.model.Disk;
import com.company.product.services.savepoint.model.Nic;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.Utils;

import java.security.cert.CertPathBuilderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

import static com.company.product.services.core.model.Hierarchical.CONDITION.INACCESSIBLE;
import static com.company.product.services.core.model.Hierarchical.CONDITION.NORMAL;
import static com.company.product.services.util.logging.Options.prefixedBy;

public class DiscoveryUtils {

	/**
	 * Prefix that turns a tag key into an EC2 describe filter name; discoverSavepoints uses it
	 * with the replica UUID tag key.
	 */
	private static final String TAG_FILTER_PREFIX = "tag:";
	/**
	 * Owner value that limits image listings to images owned by the calling account.
	 */
	private static final String OWNER_SELF = "self";
	/**
	 * Joins tag key and tag value inside a tag UUID, so a tag's identity is its key and value
	 * together; see createTagUuid.
	 */
	private static final String TAG_NAME_VALUE_SEPARATOR = ":::";
	/**
	 * Joins access key, region id and AWS id in toUuid; equalsIgnoreAccessKey cuts UUIDs at its
	 * first occurrence.
	 */
	private static final String UUID_SEPARATOR = "_";

	/**
	 * Guards resultContext and the first-error holders that every region task of discover writes.
	 * Being static, it is shared by all discover calls running at the same time.
	 */
	private static final Object REGION_DISCOVERY_LOCK = new Object();
	/**
	 * Guards the appends that parallel instance tasks make to a region context's instance, volume
	 * and network interface lists. It is also static, so instance tasks of all regions and all
	 * calls take turns on it.
	 */
	private static final Object EC2_DISCOVERY_LOCK = new Object();

	/**
	 * Pause in milliseconds between two checks for the recovery point tag in getSavepointUuid.
	 */
	private static final int GET_UUID_RATE = 1000;
	/**
	 * Limit in milliseconds for those checks; with the 1000 ms step the loop checks 16 times
	 * before it gives up.
	 */
	private static final int GET_UUID_TIMEOUT = 15000;

	/**
	 * Discovers every selected region in parallel and returns the merged context. A region where
	 * EC2 is unreachable is still included, marked INACCESSIBLE. Any failure, including one of a
	 * region task and the final accessibility check, surfaces as HypervisorDiscoveryServiceException.
	 */
	public static AwsDiscoveryContext discover(AwsDiscoveryItem di, List<String> discoveryRegions, DateTime timestamp,
											   Integer regionThreadCount, Integer otherThreadCount,
											   HypervisorDiscoveryService hypervisorDiscoveryService, TaskExecutorService taskExecutorService,
											   Alerter alerter) throws HypervisorDiscoveryServiceException {
		try {
			// Selected names that are not among this type's supported regions are dropped. A null
			// or empty selection keeps every supported region.
			List<SupportedRegion> finalDiscoveryRegions = getDiscoveryRegions(di.getType(), discoveryRegions);
			String accessKey = di.getAccessKey();
			String secretAccessKey = di.getSecretAccessKey();
			// Regions share 80 percent of the progress with integer division: with 3 regions each
			// adds 26, so the last one reports 78. With no region left, the division throws
			// ArithmeticException, which the outer catch wraps.
			int progressPerRegion = 80 / finalDiscoveryRegions.size();

			AwsDiscoveryContext resultContext = AwsDiscoveryContext.newEmpty();
			// One-element arrays let the region lambdas record the first error. They are read and
			// written only under REGION_DISCOVERY_LOCK, except for the read after all tasks have
			// finished.
			Throwable[] firstRegionAccessibilityCheckException = {null};
			Throwable[] firstRegionFailure = {null};
			// Set by region tasks without a lock, so it is atomic. It is read only after the wait
			// below.
			AtomicBoolean hasAccessibleEc2Region = new AtomicBoolean();
			boolean isS3Accessible = false;
			Throwable s3AccessibilityCheckException = null;
			Map<String, List<BucketInfo>> bucketsByRegion = null;

			// S3 bucket listing covers the whole account, so it runs once before the region loop,
			// and only when at least one selected region supports S3. Its result is split by
			// region afterwards.
			boolean supportsS3 = finalDiscoveryRegions.stream().anyMatch(SupportedRegion::isS3Supported);
			if (supportsS3) {
				AmazonS3 s3Client = AwsUtils.createAmazonS3(accessKey, secretAccessKey, di.getType());
				CollectS3EntitiesResponse collectS3EntitiesResponse = collectS3Buckets(s3Client, accessKey, otherThreadCount,
						taskExecutorService, alerter);
				// The client can be shut down here because collectS3Buckets returns only after
				// every bucket's region and object lock setting has been read.
				s3Client.shutdown();
				// A failed listing does not throw. isS3Accessible stays false, the cause is kept
				// for the final check, and bucketsByRegion stays null, so no region collects
				// buckets.
				isS3Accessible = collectS3EntitiesResponse.isAccessible();
				s3AccessibilityCheckException = collectS3EntitiesResponse.getAccessibilityCheckException();
				bucketsByRegion = collectS3EntitiesResponse.getBucketsByRegion();
			}

			// At most regionThreadCount region tasks run at once. A permit is taken before each
			// task is queued and returned in that task's finally block.
			Semaphore discoverySemaphore = new Semaphore(regionThreadCount);
			AtomicInteger counter = new AtomicInteger(0);
			for (SupportedRegion supportedRegion : finalDiscoveryRegions) {
				// Blocks the calling thread until a running region task returns its permit.
				discoverySemaphore.acquire();

				// Buckets were grouped under the region name that headBucket reported. A region
				// with no bucket gets null and skips bucket collection below.
				List<BucketInfo> regionBuckets = bucketsByRegion == null
						? null
						: bucketsByRegion.get(supportedRegion.getName());
				String taskName = Lang.get("aws.services.discovery.region.parallel.task", supportedRegion.getName());
				// Everything in this lambda runs on a pool thread and writes only its own context,
				// until the locked merge at the end.
				taskExecutorService.queue(taskName, BasicAccountInfo.create(), factory -> {
					try {
						AwsDiscoveryContext context = AwsDiscoveryContext.newEmpty();

						String regionId = supportedRegion.getName();
						alerter.l7info(prefixedBy(di), "aws.services.discovery.region.starting", regionId);

						Region region = new Region();
						// The region starts NORMAL; collectEc2Entities switches it to INACCESSIBLE
						// when its probe fails with one of the listed failure kinds.
						region.setUuid(regionId)
								.setName(resolveRegionName(regionId, di.getType()))
								.setDiscoveryItem(di)
								.setAdded(timestamp)
								.setUpdated(timestamp)
								.setCondition(Hierarchical.CONDITION.NORMAL);
						// The region is added before any EC2 call, so an inaccessible region is
						// still merged and stored with that condition.
						context.getRegions().add(region);

						if (supportedRegion.isEc2Supported()) {
							// One EC2 client per region. On the normal path collectEc2Entities
							// returns only after its instance tasks are done, and the finally
							// shuts the client down even when collection throws.
							AmazonEC2 ec2 = AwsUtils.createAmazonEC2(accessKey, secretAccessKey, regionId);
							CollectEc2EntitiesResponse response;
							try {
								response = collectEc2Entities(context, ec2, region, timestamp, otherThreadCount,
										taskExecutorService, alerter);
							} finally {
								ec2.shutdown();
							}
							// Turns true on the first region whose probe succeeded and never goes
							// back, so a later inaccessible region cannot undo it.
							hasAccessibleEc2Region.compareAndSet(false, response.isAccessible());
							synchronized (REGION_DISCOVERY_LOCK) {
								// An accessible region returns null here, which leaves the slot
								// open for the next region's probe error. Only the first non-null
								// error is kept.
								if (firstRegionAccessibilityCheckException[0] == null) {
									firstRegionAccessibilityCheckException[0] = response.getRegionAccessibilityCheckException();
								}
							}
						}

						// Buckets are attached even when the region does not support EC2 or was
						// marked INACCESSIBLE.
						if (supportedRegion.isS3Supported() && regionBuckets != null) {
							collectS3Entities(timestamp, alerter, context.getBuckets(), regionBuckets, region);
						}

						synchronized (REGION_DISCOVERY_LOCK) {
							// The merge runs under the lock because several region tasks finish
							// concurrently into the same resultContext.
							resultContext.mergeFrom(context);
						}
					} catch (Throwable t) {
						// A region that was read only in part is not merged, and its failure ends the
						// discovery below, so the comparison never deletes what was not read.
						synchronized (REGION_DISCOVERY_LOCK) {
							// Only the first failure is kept and rethrown. Failures of other
							// regions are dropped.
							if (firstRegionFailure[0] == null) {
								firstRegionFailure[0] = t;
							}
						}
					} finally {
						// The permit is returned whether the region succeeded or failed, so the
						// final wait cannot hang on a failed region.
						discoverySemaphore.release();
					}

					try {
						// counter counts finished regions in completion order, not in list order;
						// with three regions progress goes 26, 52, 78. A failure to store the
						// progress is only logged.
						int progress = progressPerRegion * counter.incrementAndGet();
						hypervisorDiscoveryService.setProgress(di, progress);
					} catch (HypervisorDiscoveryServiceException e) {
						alerter.error(e);
					}
				});
			}

			// Taking all permits at once blocks until every queued region task has returned its
			// permit. They are handed back at once because the semaphore is not used again.
			discoverySemaphore.acquire(regionThreadCount);
			discoverySemaphore.release(regionThreadCount);

			// A region failure ends the discovery with no partial result; the outer catch wraps
			// it.
			if (firstRegionFailure[0] != null) {
				throw firstRegionFailure[0];
			}

			// Otherwise discovery fails only when no region answered for EC2 and S3 was not reachable
			// either. The reported cause prefers the first region error over the S3 one.
			if (!hasAccessibleEc2Region.get() && !isS3Accessible) {
				Throwable exception = ObjectUtils.firstNonNull(firstRegionAccessibilityCheckException[0], s3AccessibilityCheckException);
				throw new HypervisorDiscoveryServiceException(exception);
			}

			return resultContext;
		} catch (Throwable t) {
			// Every failure, including InterruptedException from the semaphore waits and the
			// exceptions thrown just above, is wrapped here one more time.
			throw new HypervisorDiscoveryServiceException(t);
		}
	}

	/**
	 * Looks up the display text under an i18n key formed from the region id. Only the three listed
	 * discovery types are handled; any other throws FeatureNotSupportedException, which in a
	 * region task ends the whole discovery.
	 */
	private static String resolveRegionName(String regionId, TYPE type) {
		switch (type) {
			case NORMAL:
			case US_GOVCLOUD:
			case CHINA_BEIJING:
				return Lang.get("aws.region." + regionId);

			default:
				throw new FeatureNotSupportedException("unsupported type: " + type);
		}
	}

	/**
	 * Collects one region's EC2 entities into the given context in dependency order: key pairs,
	 * zones, VPCs with their subnets, security groups, instance tags, instances, then images.
	 * Any failure but those of the probe that mark the region INACCESSIBLE is thrown, as the
	 * region's lists are then only part read.
	 */
	private static CollectEc2EntitiesResponse collectEc2Entities(AwsDiscoveryContext context, AmazonEC2 ec2, Region region,
																 DateTime timestamp, Integer threadCount,
																 TaskExecutorService taskExecutorService, Alerter alerter)
			throws AwsDiscoveryServiceException {
		// Stays false unless the key pair probe succeeds. It goes into the response so discover
		// can tell whether any region was reachable.
		boolean accessible = false;
		Throwable regionAccessibilityCheckException = null;

		try {
			AwsDiscoveryItem di = region.getDiscoveryItem();
			String regionId = region.getUuid();

			alerter.l7info(prefixedBy(region), "aws.services.discovery.key.pair.starting");
			DescribeKeyPairsResult describeKeyPairsResult;
			try {
				// The key pair listing doubles as the accessibility probe for the region.
				// Authorization, permission, connection and certificate-path failures mark the
				// region INACCESSIBLE and return at once, without collecting anything else. Any
				// other failure is rethrown to the outer catch, which throws it on.
				describeKeyPairsResult = ec2.describeKeyPairs();
				accessible = true;
			} catch (Throwable t) {
				regionAccessibilityCheckException = t;
				Throwable rootCause = Utils.getRootCause(t);
				if (AwsUtils.isNotAuthorizedException(t) || AwsUtils.isInsufficientPermissionsException(t)
						|| Utils.isConnectionException(t)
						|| rootCause instanceof CertPathBuilderException) {
					alerter.l7warn(prefixedBy(region), "aws.services.discovery.region.failed", Utils.getDescription(t));
					region.setCondition(INACCESSIBLE);
					// An inaccessible region returns with accessible false and the probe error, so
					// discover can report it if no other region or S3 answers.
					return new CollectEc2EntitiesResponse(accessible, regionAccessibilityCheckException);
				}
				throw t;
			}

			// Key pair UUIDs use the key name as their id, for example AK_us-east-1_mykey for
			// access key AK and key mykey.
			for (KeyPairInfo keyPairInfo : describeKeyPairsResult.getKeyPairs()) {
				alerter.l7info(prefixedBy(region), "aws.services.discovery.key.pair.found", keyPairInfo.getKeyName(),
						keyPairInfo.getKeyFingerprint());

				KeyPair newKeyPair = new KeyPair()
						.setUuid(toUuid(di, regionId, keyPairInfo.getKeyName()))
						.setName(keyPairInfo.getKeyName())
						.setFingerprint(keyPairInfo.getKeyFingerprint())
						.setRegion(region)
						.setAdded(timestamp)
						.setUpdated(timestamp);
				newKeyPair.setCondition(NORMAL);

				context.getKeyPairs().add(newKeyPair);
			}
			alerter.l7info(prefixedBy(region), "aws.services.discovery.key.pair.finished");

			alerter.l7info(prefixedBy(region), "aws.services.discovery.availability.zone.starting");
			DescribeAvailabilityZonesResult describeAvailabilityZonesResult = ec2.describeAvailabilityZones();
			for (AvailabilityZone availabilityZone : describeAvailabilityZonesResult.getAvailabilityZones()) {
				alerter.l7info(prefixedBy(region), "aws.services.discovery.availability.zone.found", availabilityZone.getZoneName());

				// Zone UUIDs are built from the zone name. discoverInstance later rebuilds the
				// same UUID from an instance's placement to link the two.
				com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone newAvailabilityZone =
						new com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone()
								.setUuid(toUuid(di, regionId, availabilityZone.getZoneName()))
								.setName(availabilityZone.getZoneName())
								.setState(availabilityZone.getState())
								.setRegion(region)
								.setAdded(timestamp)
								.setUpdated(timestamp);

				context.getAvailabilityZones().add(newAvailabilityZone);
			}
			alerter.l7info(prefixedBy(region), "aws.services.discovery.availability.zone.finished");

			alerter.l7info(prefixedBy(region), "aws.services.discovery.vpc.starting");
			DescribeVpcsResult describeVpcsResult = ec2.describeVpcs();
			for (Vpc awsVpc : describeVpcsResult.getVpcs()) {
				alerter.l7info(prefixedBy(region), "aws.services.discovery.vpc.found", awsVpc.getVpcId(), awsVpc.toString());

				// getVpc leaves the region unset, so it is set here. The VPC is added to the
				// context before its subnets and before the security groups that look it up.
				com.company.product.hypervisors.aws.discovery.core.model.Vpc vpc = getVpc(di, timestamp, regionId, awsVpc);
				vpc.setRegion(region);
				context.getVpcs().add(vpc);

				alerter.l7info(prefixedBy(region), "aws.services.discovery.subnet.starting", vpc.getName());
				DescribeSubnetsRequest describeSubnetsRequest = new DescribeSubnetsRequest();
				List<Filter> filters = new ArrayList<>();
				// Subnets are listed per VPC through a vpc-id filter, one EC2 call per VPC, and
				// each subnet is linked to the VPC object just added.
				filters.add(new Filter("vpc-id").withValues(vpc.getVpcId()));
				describeSubnetsRequest.setFilters(filters);
				DescribeSubnetsResult describeSubnetsResult = ec2.describeSubnets(describeSubnetsRequest);
				for (Subnet awsSubnet : describeSubnetsResult.getSubnets()) {
					alerter.l7info(prefixedBy(region), "aws.services.discovery.subnet.found", awsSubnet.getSubnetId(),
							awsSubnet.toString());

					com.company.product.hypervisors.aws.discovery.core.model.Subnet subnet =
							getSubnet(di, timestamp, regionId, awsSubnet);
					subnet.setVpc(vpc);

					context.getSubnets().add(subnet);
				}
				alerter.l7info(prefixedBy(region), "aws.services.discovery.subnet.finished", vpc.getName());
			}
			alerter.l7info(prefixedBy(region), "aws.services.discovery.vpc.finished");

			alerter.l7info(prefixedBy(region), "aws.services.discovery.sg.starting");
			DescribeSecurityGroupsResult describeSecurityGroupsResult = ec2.describeSecurityGroups();
			for (SecurityGroup awsSecurityGroup : describeSecurityGroupsResult.getSecurityGroups()) {
				alerter.l7info(prefixedBy(region), "aws.services.discovery.sg.found", awsSecurityGroup.getGroupName(),
						awsSecurityGroup.toString());

				com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup securityGroup =
						new com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup();
				// Security group UUIDs use the group id, which discoverInstance rebuilds from the
				// instance's group identifiers.
				securityGroup.setUuid(toUuid(di, regionId, awsSecurityGroup.getGroupId()))
						.setGroupId(awsSecurityGroup.getGroupId())
						.setName(awsSecurityGroup.getGroupName())
						.setDescription(awsSecurityGroup.getDescription())
						.setRegion(region)
						.setAdded(timestamp)
						.setUpdated(timestamp)
						.setCondition(NORMAL);

				// Groups without a VPC id are stored without a VPC link.
				if (awsSecurityGroup.getVpcId() != null) {
					// Security groups are collected after VPCs because this lookup requires the
					// VPC to be in the context already. A group whose VPC was not listed makes
					// getExistingItem throw, and the catch at the end ends EC2 collection and
					// the discovery.
					com.company.product.hypervisors.aws.discovery.core.model.Vpc vpc = getExistingItem(context.getVpcs(),
							toUuid(di, regionId, awsSecurityGroup.getVpcId()));
					securityGroup.setVpc(vpc);

					alerter.l7info(prefixedBy(region), "aws.services.discovery.sg.is.vpc", awsSecurityGroup.getGroupName(),
							vpc.getName());
				}

				context.getSecurityGroups().add(securityGroup);
			}
			alerter.l7info(prefixedBy(region), "aws.services.discovery.sg.finished");

			alerter.l7info(prefixedBy(region), "aws.services.discovery.tag.starting");
			DescribeTagsRequest describeTagsRequest = new DescribeTagsRequest();
			// Only tags on instances are listed, with one call for the whole region. Each instance
			// task then picks its own tags from this list.
			Filter filter = new Filter("resource-type", Collections.singletonList("instance"));
			describeTagsRequest.setFilters(Collections.singletonList(filter));
			DescribeTagsResult describeTagsResult = ec2.describeTags(describeTagsRequest);

			List<Tag> tags = context.getTags();
			for (TagDescription tagDescription : describeTagsResult.getTags()) {
				alerter.l7info(prefixedBy(region), "aws.services.discovery.tag.found", tagDescription.getKey(),
						tagDescription.toString());

				// Tags with the same key and value share one UUID: env=prod on two instances gives
				// AK_us-east-1_env:::prod once. The list therefore holds each pair a single time,
				// and the instances share that Tag object.
				String tagUuid = createTagUuid(di, regionId, tagDescription);
				if (!contains(tags, tagUuid)) {
					Tag tag = new Tag()
							.setUuid(tagUuid)
							.setTagKey(tagDescription.getKey())
							.setTagValue(tagDescription.getValue())
							.setRegion(region)
							.setAdded(timestamp)
							.setUpdated(timestamp);
					tag.setCondition(NORMAL);

					tags.add(tag);
				}
			}
			alerter.l7info(prefixedBy(region), "aws.services.discovery.tag.finished");

			alerter.l7info(prefixedBy(region), "aws.services.discovery.instance.starting", regionId);
			// Instances run after zones, subnets, groups and tags because discoverInstance links
			// to those lists. It only reads them, so no lock is needed for the lookups.
			DescribeInstancesResult describeInstancesResult = ec2.describeInstances();

			// This semaphore is separate from discover's region semaphore and bounds the instance
			// tasks of this region to threadCount.
			Semaphore discoverySemaphore = new Semaphore(threadCount);
			for (Reservation reservation : describeInstancesResult.getReservations()) {
				for (Instance instance : reservation.getInstances()) {
					// Terminated and shutting-down instances are skipped, so compare treats a
					// stored copy of such an instance as deleted.
					if (InstanceStateName.Terminated.toString().equals(instance.getState().getName()) ||
							InstanceStateName.ShuttingDown.toString().equals(instance.getState().getName())) {
						alerter.l7warn(prefixedBy(region), "aws.services.discovery.instance.is.terminated",
								instance.getInstanceId());
						continue;
					}

					discoverySemaphore.acquire();

					String taskName = Lang.get("aws.services.discovery.instance.parallel.task", instance.getInstanceId());
					// discoverInstance turns failures while it builds the instance into an
					// INACCESSIBLE stub, so a task ends normally and the finally only has to
					// return the permit.
					taskExecutorService.queue(taskName, BasicAccountInfo.create(), factory ->
					{
						try {
							discoverInstance(context, ec2, region, timestamp, alerter, di, regionId, instance);
						} finally {
							discoverySemaphore.release();
						}
					});
				}
			}

			// Blocks until every instance task has returned its permit. The region's instance,
			// volume and interface lists are then complete before images are read and before
			// discover merges the context.
			discoverySemaphore.acquire(threadCount);
			discoverySemaphore.release(threadCount);
			alerter.l7info(prefixedBy(region), "aws.services.discovery.instance.finished");

			alerter.l7info(prefixedBy(region), "aws.services.discovery.ami.starting", regionId);
			DescribeImagesRequest describeImagesRequest = new DescribeImagesRequest()
					.withOwners(CollectionUtils.arl(OWNER_SELF));
			DescribeImagesResult describeImagesResult = ec2.describeImages(describeImagesRequest);

			// One Ami per replica UUID tag value. Images that lack the tag are skipped with a
			// warning.
			Map<String, Ami> replicaAmiMap = new HashMap<>();
			for (Image image : describeImagesResult.getImages()) {
				alerter.l7info(prefixedBy(region), "aws.services.discovery.ami.found", image.getImageId(), image.toString());

				String replicaUuid = getTagValue(image.getTags(), "Nakivo.Uuid");
				if (replicaUuid == null) {
					alerter.l7warn(prefixedBy(region), "aws.services.discovery.ami.no.replica.uuid", image.getImageId());
				} else if (replicaAmiMap.containsKey(replicaUuid)) {
					Ami ami = replicaAmiMap.get(replicaUuid);
					DateTime added = new DateTime(image.getCreationDate());
					if (added.isAfter(ami.getAdded())) {
						ami.setUuid(toUuid(di, regionId, image.getImageId()))
								.setAmiId(image.getImageId())
								.setName(getName(image.getTags(), image.getImageId()))
								.setVirtualizationType(image.getVirtualizationType())
								.setOriginInstanceId(getTagValue(image.getTags(), "Nakivo.Origin"))
								.setAdded(added)
								.setSize(getAmiSize(image));
					}
				} else {
					// Savepoints are looked up once per replica UUID, on the first image seen for
					// it. For each image lacking the recovery point tag, this call can wait about
					// 16 s and then throw, which ends EC2 collection and the discovery.
					Ami ami = new Ami()
							.setUuid(toUuid(di, regionId, image.getImageId()))
							.setReplicaUuid(replicaUuid)
							.setRegion(region)
							.setAmiId(image.getImageId())
							.setName(getName(image.getTags(), image.getImageId()))
							.setVirtualizationType(image.getVirtualizationType())
							.setOriginInstanceId(getTagValue(image.getTags(), "Nakivo.Origin"))
							.setSavepoints(discoverSavepoints(ec2, replicaUuid, alerter))
							.setAdded(new DateTime(image.getCreationDate()))
							.setUpdated(timestamp)
							.setSize(getAmiSize(image));
					ami.setCondition(NORMAL);

					replicaAmiMap.put(replicaUuid, ami);
				}
			}
			// The AMIs are added to the context only after all images are read, so each replica
			// contributes one entry.
			context.getReplicaAmis().addAll(replicaAmiMap.values());

			alerter.l7info(prefixedBy(region), "aws.services.discovery.ami.finished");
		} catch (Throwable t) {
			// Every failure past the probe is wrapped and thrown, including the rethrow above and
			// InterruptedException from the semaphore, so discover records the region as failed
			// and does not merge it.
			throw new AwsDiscoveryServiceException(t);
		}

		// Reached only after full collection, with accessible true and no probe error.
		return new CollectEc2EntitiesResponse(accessible, regionAccessibilityCheckException);
	}

	/**
	 * Builds one Ec2Instance for a region scan from the lists collectEc2Entities already filled,
	 * then reads the instance's volumes and interfaces with more EC2 calls. It runs on a pool
	 * thread. It reads the shared group, tag, zone and subnet lists and appends to the instance,
	 * volume and interface lists under EC2_DISCOVERY_LOCK.
	 */
	private static void discoverInstance(AwsDiscoveryContext context, AmazonEC2 ec2, Region region, DateTime timestamp,
										 Alerter alerter, AwsDiscoveryItem di, String regionId, Instance instance) {
		alerter.l7info(prefixedBy(region), "aws.services.discovery.instance.found", instance.getInstanceId(),
				instance.toString());

		List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> instanceSecurityGroups = new ArrayList<>();
		// Groups missing from the region's list are dropped from the instance rather than failing
		// it.
		for (GroupIdentifier groupIdentifier : instance.getSecurityGroups()) {
			com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup securityGroup = getItem(context.getSecurityGroups(),
					toUuid(di, regionId, groupIdentifier.getGroupId()));
			if (securityGroup != null) {
				instanceSecurityGroups.add(securityGroup);
			}
		}

		List<Tag> instanceTags = new ArrayList<>();
		for (com.amazonaws.services.ec2.model.Tag tag : instance.getTags()) {
			// The UUID is rebuilt with createTagUuid from the instance's own tag, so the lookup
			// returns the shared Tag object stored by the region's tag listing.
			Tag instanceTag = getItem(context.getTags(), createTagUuid(di, regionId, tag));
			if (instanceTag != null) {
				instanceTags.add(instanceTag);
			}
		}

		String instanceUuid = toUuid(di, regionId, instance.getInstanceId());
		// An instance i-1 with Name tag web becomes "i-1 (web)" before Utils.patchNameOfVm is
		// applied; without a Name tag, the name is the instance id.
		String instanceName = createName(instance.getTags(), instance.getInstanceId());
		// Placement can be null; the zone id then stays null.
		String availabilityZoneId = instance.getPlacement() != null
				? instance.getPlacement().getAvailabilityZone()
				: null;


		try {
			Ec2Instance ec2Instance = new Ec2Instance()
					.setRegion(region)
					.setUuid(instanceUuid)
					.setName(instanceName)
					.setNameTag(getNameTagValue(instance.getTags()))
					.setInstanceId(instance.getInstanceId())
					.setState(Ec2Instance.STATE.getByValue(instance.getState().getName()))
					.setPublicIp(instance.getPublicIpAddress())
					.setPublicDns(instance.getPublicDnsName())
					.setPrivateIp(instance.getPrivateIpAddress())
					.setPrivateDns(instance.getPrivateDnsName())
					.setInstanceType(instance.getInstanceType())
					.setVirtualizationType(instance.getVirtualizationType())
					.setPlatform(instance.getPlatform())
					.setAvailabilityZone(getItem(context.getAvailabilityZones(), toUuid(di, regionId, availabilityZoneId)))
					.setSubnet(getItem(context.getSubnets(), toUuid(di, regionId, instance.getSubnetId())))
					.setSecurityGroups(instanceSecurityGroups)
					.setAdded(timestamp)
					.setUpdated(timestamp)
					.setMarketplaceId(instance.getProductCodes().isEmpty() ? null
							: instance.getProductCodes().get(0).getProductCodeId())
					.setKeyPairName(instance.getKeyName())
					.setTags(instanceTags)
					.setCoreCount(AwsUtils.getInstanceCpuCoreCount(instance.getInstanceType()))
					.setMemorySize(AwsUtils.getInstanceMemorySize(instance.getInstanceType()));
			ec2Instance.setCondition(NORMAL);

			// EC2 errors in these calls land in the catch below and turn the instance into an
			// INACCESSIBLE stub.
			DiscoverVolumesAndNetworkInterfacesResponse response =
					discoverVolumesAndNetworkInterfaces(di, ec2, regionId, instance, ec2Instance, timestamp, alerter);
			// The instance size is the sum of its volumes' byte sizes; an instance without volumes
			// gets 0.
			ec2Instance.setSize(getInstanceSize(response.getVolumes()));
			ec2Instance.setIpAddresses(ec2Instance.collectIpAddresses());

			// The three appends share one lock section because several instance tasks append to
			// the region's lists concurrently.
			synchronized (EC2_DISCOVERY_LOCK) {
				context.getEc2Instances().add(ec2Instance);
				context.getVolumes().addAll(response.getVolumes());
				context.getNetworkInterfaces().addAll(response.getNetworkInterfaces());
			}
		} catch (Throwable t) {
			alerter.error(t);
			alerter.l7warn(prefixedBy(region), "aws.services.discovery.instance.is.broken", instance.getInstanceId());

			Ec2Instance inaccessibleInstance = new Ec2Instance()
					.setRegion(region)
					.setUuid(instanceUuid);
			inaccessibleInstance.setCondition(INACCESSIBLE);

			synchronized (EC2_DISCOVERY_LOCK) {
				context.getEc2Instances().add(inaccessibleInstance);
			}
		}
	}

	/**
	 * Turns the BucketInfo entries grouped for this region into Bucket models and appends them to
	 * resultList, the region context's bucket list. Bucket UUIDs use the bucket name as their id.
	 * Failures are logged, not thrown, so the region keeps the buckets added before the failure
	 * and is still merged.
	 */
	private static void collectS3Entities(DateTime timestamp, Alerter alerter, List<Bucket> resultList, List<BucketInfo> buckets,
										  Region region) {
		String regionId = region.getUuid();

		alerter.l7info(prefixedBy(region), "aws.services.discovery.bucket.starting", regionId);

		try {
			for (BucketInfo bucketInfo : buckets) {
				com.amazonaws.services.s3.model.Bucket s3Bucket = bucketInfo.getBucket();
				alerter.l7info(prefixedBy(region), "aws.services.discovery.bucket.found",
						s3Bucket.getName(), region.getUuid(), bucketInfo.isObjectLockSupported(), s3Bucket.toString());

				Bucket bucket = new Bucket();
				bucket.setUuid(toUuid(region.getDiscoveryItem(), regionId, s3Bucket.getName())).setName(s3Bucket.getName())
						.setRegion(region).setAdded(timestamp).setUpdated(timestamp)
						.setSupportObjectLock(bucketInfo.isObjectLockSupported())
						.setCondition(Hierarchical.CONDITION.NORMAL);
				resultList.add(bucket);
			}
		} catch (Throwable t) {
			alerter.error(t);
		}

		alerter.l7info(prefixedBy(region), "aws.services.discovery.bucket.finished");
	}

	/**
	 * Lists all buckets of the account once, then reads each bucket's region and object lock
	 * support in parallel tasks, at most threadCount at a time, and groups the results by region
	 * name.
	 */
	private static CollectS3EntitiesResponse collectS3Buckets(AmazonS3 s3Client, String accessKey, Integer threadCount,
															  TaskExecutorService taskExecutorService, Alerter alerter)
			throws HypervisorDiscoveryServiceException {
		List<com.amazonaws.services.s3.model.Bucket> s3Buckets;

		try {
			alerter.l7info("aws.services.discovery.buckets.starting");
			s3Buckets = s3Client.listBuckets();
		} catch (Throwable t) {
			// A missing permission is logged only as a warning. Other failures are also logged as
			// errors, and both return a not-accessible response.
			if (AwsUtils.isInsufficientPermissionsS3Exception(t)) {
				alerter.l7warn("aws.services.discovery.bucket.no.permission", accessKey);
			} else {
				alerter.error(t);
				alerter.l7warn("aws.services.discovery.bucket.failed", accessKey, t.getMessage());
			}
			// The false flag and the cause reach discover's final check; the null map means no
			// region collects buckets.
			return new CollectS3EntitiesResponse(false, t, null);
		}

		try {
			Map<String, List<BucketInfo>> bucketsByRegion = new HashMap<>();

			Semaphore discoverySemaphore = new Semaphore(threadCount);
			for (com.amazonaws.services.s3.model.Bucket s3Bucket : s3Buckets) {
				discoverySemaphore.acquire();

				String taskName = Lang.get("aws.services.discovery.buckets.parallel.task", s3Bucket.getName());
				taskExecutorService.queue(taskName, BasicAccountInfo.create(), factory ->
				{
					try {
						alerter.l7info("aws.services.discovery.bucket.detail", s3Bucket.getName());

						HeadBucketRequest bucketRequest = new HeadBucketRequest(s3Bucket.getName());
						// The bucket's home region decides which region's context receives it.
						String s3BucketRegion = s3Client.headBucket(bucketRequest).getBucketRegion();

						boolean supportObjectLock = isS3ObjectLockSupported(s3Client, s3Bucket, alerter);

						// The map is shared by all bucket tasks, so it is locked on itself while
						// the region's list is created or extended.
						synchronized (bucketsByRegion) {
							List<BucketInfo> buckets = bucketsByRegion.computeIfAbsent(s3BucketRegion, k -> new ArrayList<>());
							buckets.add(new BucketInfo(s3Bucket, supportObjectLock));
						}
					} catch (Throwable t) {
						if (!AwsUtils.isForbiddenException(t)) {
							alerter.error(t);
						}
						alerter.l7warn("aws.services.discovery.bucket.does.not.exist", s3Bucket.getName(), Utils.getDescription(t));
					} finally {
						discoverySemaphore.release();
					}
				});
			}

			// Blocks until every bucket task has returned its permit, so the map is complete
			// before it is returned.
			discoverySemaphore.acquire(threadCount);
			discoverySemaphore.release(threadCount);

			// Reported as accessible once the listing succeeded, even when some or all bucket
			// tasks failed.
			return new CollectS3EntitiesResponse(true, null, bucketsByRegion);
		} catch (Throwable t) {
			// Reached by InterruptedException from the semaphore or by a failure while queueing;
			// unlike a listing failure, this one ends the discovery.
			throw new HypervisorDiscoveryServiceException(t);
		}
	}

	/**
	 * Reads the bucket's object lock configuration and lets AwsUtils judge it. A missing
	 * configuration gives false without an error log; any other failure is logged and also gives
	 * false.
	 */
	private static boolean isS3ObjectLockSupported(AmazonS3 s3Client, com.amazonaws.services.s3.model.Bucket s3Bucket,
												   Alerter alerter) {
		try {
			return AwsUtils.isS3ObjectLockSupported(s3Client.getObjectLockConfiguration(
					new GetObjectLockConfigurationRequest().withBucketName(s3Bucket.getName())));
		} catch (Throwable t) {
			if (!AwsUtils.isObjectLockConfigurationNotFoundException(t)) {
				alerter.error(t);
			}
		}

		return false;
	}

	/**
	 * Asks S3 for at most one version of any object in the bucket and returns true when one
	 * exists. It builds its own S3 client from the discovery item. Any failure yields false; only
	 * failures other than the missing object lock configuration error are logged.
	 */
	public static boolean hasS3ObjectVersion(AwsDiscoveryItem di, String bucketName, Alerter alerter) {
		try {
			AmazonS3 s3Client = AwsUtils.createAmazonS3(di.getAccessKey(), di.getSecretAccessKey(), di.getType());
			ListVersionsRequest versionsRequest = new ListVersionsRequest().withBucketName(bucketName).withMaxResults(1);
			VersionListing versionListing = s3Client.listVersions(versionsRequest);

			boolean hasVersion = !versionListing.getVersionSummaries().isEmpty();
			alerter.l7info("aws.services.discovery.bucket.has.version", bucketName, hasVersion);
			return hasVersion;
		} catch (Throwable t) {
			if (!AwsUtils.isObjectLockConfigurationNotFoundException(t)) {
				alerter.error(t);
			}
			return false;
		}
	}

	/**
	 * Sums the GiB sizes of the image's EBS mappings; mappings without EBS or without a size add
	 * nothing.
	 */
	private static Long getAmiSize(Image image) {
		Long amiSize = 0L;
		for (BlockDeviceMapping deviceMapping : image.getBlockDeviceMappings()) {
			EbsBlockDevice ebsBlockDevice = deviceMapping.getEbs();
			if (ebsBlockDevice != null && ebsBlockDevice.getVolumeSize() != null) {
				amiSize += ebsBlockDevice.getVolumeSize();
			}
		}
		// Converts GiB to bytes: 8 + 20 GiB gives 28 * 1073741824 = 30064771072. The Long operand
		// keeps the product in 64-bit arithmetic.
		return amiSize * 1024 * 1024 * 1024;
	}

	/**
	 * Reads the volumes and network interfaces attached to one instance with two filtered EC2
	 * calls. It adds one attribute call per volume when the instance has product codes. Both
	 * result lists point at the given Ec2Instance, and an empty EC2 answer yields an immutable
	 * empty list.
	 */
	private static DiscoverVolumesAndNetworkInterfacesResponse discoverVolumesAndNetworkInterfaces(AwsDiscoveryItem di,
																								   AmazonEC2 ec2, String regionId, Instance instance, Ec2Instance ec2Instance,
																								   DateTime timestamp, Alerter alerter) {

		alerter.l7info("aws.services.discovery.volume.starting", instance.getInstanceId());

		List<Volume> volumes = Collections.emptyList();
		DescribeVolumesRequest describeVolumesRequest = new DescribeVolumesRequest();
		List<Filter> filters = new ArrayList<>();
		// The same attachment.instance-id filter list is reused below for the network interface
		// call.
		filters.add(new Filter("attachment.instance-id").withValues(instance.getInstanceId()));
		describeVolumesRequest.setFilters(filters);
		DescribeVolumesResult describeVolumesResult = ec2.describeVolumes(describeVolumesRequest);
		List<com.amazonaws.services.ec2.model.Volume> describedVolumes = describeVolumesResult.getVolumes();
		String rootDeviceName = instance.getRootDeviceName();
		boolean instanceHasMarketplaceId = !instance.getProductCodes().isEmpty();

		if (!describedVolumes.isEmpty()) {
			volumes = new ArrayList<>(describedVolumes.size());
			for (com.amazonaws.services.ec2.model.Volume awsVolume : describedVolumes) {
				alerter.l7info("aws.services.discovery.volume.found", awsVolume.getVolumeId(), awsVolume.toString());

				Volume volume = new Volume();
				String volumeUuid = toUuid(di, regionId, awsVolume.getVolumeId());
				Long sizeInGb = (long) awsVolume.getSize();
				String device = "";
				// The device comes from the attachment that names this instance. With none, it
				// stays empty and the volume cannot be marked as root.
				for (VolumeAttachment volumeAttachment : awsVolume.getAttachments()) {
					if (volumeAttachment.getInstanceId().equals(instance.getInstanceId())) {
						device = volumeAttachment.getDevice();
					}
				}

				String marketplaceId = null;
				// Only instances with product codes pay for the extra describeVolumeAttribute call
				// per volume. The volume's first product code becomes its marketplace id.
				if (instanceHasMarketplaceId) {
					DescribeVolumeAttributeRequest describeVolumeAttributeRequest = new DescribeVolumeAttributeRequest()
							.withVolumeId(awsVolume.getVolumeId())
							.withAttribute(VolumeAttributeName.ProductCodes);

					DescribeVolumeAttributeResult describeVolumeAttributeResult =
							ec2.describeVolumeAttribute(describeVolumeAttributeRequest);
					if (!describeVolumeAttributeResult.getProductCodes().isEmpty()) {
						marketplaceId = describeVolumeAttributeResult.getProductCodes().get(0).getProductCodeId();
					}
				}

				volume.setEc2Instance(ec2Instance)
						.setUuid(volumeUuid)
						.setName(getName(awsVolume.getTags(), awsVolume.getVolumeId()))
						.setVolumeId(awsVolume.getVolumeId())
						.setSizeInGb(sizeInGb)
						.setDevice(device)
						.setAdded(timestamp)
						.setUpdated(timestamp)
						.setIsRoot(rootDeviceName != null && rootDeviceName.equals(device))
						.setMarketplaceId(marketplaceId)
						.setCondition(NORMAL);

				volumes.add(volume);
			}
		}

		alerter.l7info("aws.services.discovery.volume.finished", instance.getInstanceId());


		alerter.l7info("aws.services.discovery.network.interface.starting", instance.getInstanceId());
		List<NetworkInterface> networkInterfaces = Collections.emptyList();
		DescribeNetworkInterfacesRequest describeNetworkInterfacesRequest = new DescribeNetworkInterfacesRequest();
		describeNetworkInterfacesRequest.setFilters(filters);
		DescribeNetworkInterfacesResult describeNetworkInterfacesResult =
				ec2.describeNetworkInterfaces(describeNetworkInterfacesRequest);
		List<com.amazonaws.services.ec2.model.NetworkInterface> describedNics = describeNetworkInterfacesResult.getNetworkInterfaces();

		if (!describedNics.isEmpty()) {
			networkInterfaces = new ArrayList<>(describedNics.size());
			for (com.amazonaws.services.ec2.model.NetworkInterface awsNetworkInterface : describedNics) {
				alerter.l7info("aws.services.discovery.network.interface.found", awsNetworkInterface.getNetworkInterfaceId(),
						awsNetworkInterface.toString());

				NetworkInterface networkInterface = new NetworkInterface();
				String networkInterfaceUuid = toUuid(di, regionId, awsNetworkInterface.getNetworkInterfaceId());
				networkInterface
						.setEc2Instance(ec2Instance)
						.setUuid(networkInterfaceUuid)
						.setName(getName(awsNetworkInterface.getTagSet(), awsNetworkInterface.getNetworkInterfaceId()))
						.setNetworkInterfaceId(awsNetworkInterface.getNetworkInterfaceId())
						.setMacAddress(awsNetworkInterface.getMacAddress())
						.setPrivateIpAddresses(getPrivateIpAddresses(awsNetworkInterface))
						.setVpcId(awsNetworkInterface.getVpcId())
						.setAvailabilityZoneId(awsNetworkInterface.getAvailabilityZone())
						.setSubnetId(awsNetworkInterface.getSubnetId())
						.setSecurityGroupIds(CommonUtils.getItemString(awsNetworkInterface.getGroups().stream()
								.map(GroupIdentifier::getGroupId)
								.collect(Collectors.toList())))
						.setAdded(timestamp)
						.setUpdated(timestamp)
						.setCondition(NORMAL);

				networkInterfaces.add(networkInterface);
			}
		}

		alerter.l7info("aws.services.discovery.network.interface.finished", instance.getInstanceId());

		return new DiscoverVolumesAndNetworkInterfacesResponse(volumes, networkInterfaces);
	}

	/**
	 * Returns a new empty list when EC2 gives none; otherwise the address of each private address
	 * entry, in the order EC2 lists them.
	 */
	private static List<String> getPrivateIpAddresses(com.amazonaws.services.ec2.model.NetworkInterface awsNetworkInterface) {
		List<String> privateIpAddresses;
		if (awsNetworkInterface.getPrivateIpAddresses() == null ||
				awsNetworkInterface.getPrivateIpAddresses().isEmpty()) {
			privateIpAddresses = new ArrayList<>();
		} else {
			privateIpAddresses = awsNetworkInterface.getPrivateIpAddresses().stream()
					.map(NetworkInterfacePrivateIpAddress::getPrivateIpAddress)
					.collect(Collectors.toList());
		}
		return privateIpAddresses;
	}

	/**
	 * Looks up one VPC by id in the given region with a new client and returns null when EC2 lists
	 * none. The result has no region set, unlike the VPCs from a region scan.
	 */
	public static com.company.product.hypervisors.aws.discovery.core.model.Vpc discoverVpc(AwsDiscoveryItem di,
																						   String regionId,
																						   String vpcId,
																						   DateTime timestamp,
																						   Alerter alerter) {
		AmazonEC2 ec2 = AwsUtils.createAmazonEC2(di.getAccessKey(), di.getSecretAccessKey(), regionId);
		DescribeVpcsRequest describeVpcsRequest = new DescribeVpcsRequest().withVpcIds(vpcId);
		alerter.l7info("aws.services.discovery.vpc.starting");
		DescribeVpcsResult describeVpcsResult = ec2.describeVpcs(describeVpcsRequest);
		if (describeVpcsResult.getVpcs().size() == 0) {
			return null;
		}

		Vpc awsVpc = describeVpcsResult.getVpcs().get(0);
		alerter.l7info("aws.services.discovery.vpc.found", awsVpc.getVpcId(), awsVpc.toString());
		com.company.product.hypervisors.aws.discovery.core.model.Vpc vpc = getVpc(di, timestamp, regionId, awsVpc);
		alerter.l7info("aws.services.discovery.vpc.finished");

		return vpc;
	}

	/**
	 * Builds the VPC model: the UUID from the VPC id, the name from the Name tag or the id, and
	 * the created flag from isProductCreated. The caller sets the region.
	 */
	private static com.company.product.hypervisors.aws.discovery.core.model.Vpc getVpc(AwsDiscoveryItem di,
																					   DateTime timestamp,
																					   String regionId, Vpc awsVpc) {
		com.company.product.hypervisors.aws.discovery.core.model.Vpc vpc =
				new com.company.product.hypervisors.aws.discovery.core.model.Vpc();
		vpc.setUuid(toUuid(di, regionId, awsVpc.getVpcId()))
				.setName(getName(awsVpc.getTags(), awsVpc.getVpcId()))
				.setCidrBlock(awsVpc.getCidrBlock())
				.setVpcId(awsVpc.getVpcId())
				.setAdded(timestamp)
				.setUpdated(timestamp)
				.setCreatedByProduct(isProductCreated(awsVpc.getTags()))
				.setCondition(NORMAL);
		return vpc;
	}

	/**
	 * Looks up one subnet by id in the given region with a new client and returns null when EC2
	 * lists none. The result has no VPC set, unlike the subnets from a region scan.
	 */
	public static com.company.product.hypervisors.aws.discovery.core.model.Subnet discoverSubnet(AwsDiscoveryItem di,
																								  String regionId,
																								  String subnetId,
																								  DateTime timestamp,
																								  Alerter alerter) {
		AmazonEC2 ec2 = AwsUtils.createAmazonEC2(di.getAccessKey(), di.getSecretAccessKey(), regionId);
		DescribeSubnetsRequest describeSubnetsRequest = new DescribeSubnetsRequest().withSubnetIds(subnetId);
		alerter.l7info("aws.services.discovery.subnet.starting2", subnetId);
		DescribeSubnetsResult describeSubnetsResult = ec2.describeSubnets(describeSubnetsRequest);
		if (describeSubnetsResult.getSubnets().size() == 0) {
			return null;
		}

		Subnet awsSubnet = describeSubnetsResult.getSubnets().get(0);
		alerter.l7info("aws.services.discovery.subnet.found", awsSubnet.getSubnetId(), awsSubnet.toString());
		com.company.product.hypervisors.aws.discovery.core.model.Subnet subnet = getSubnet(di, timestamp, regionId, awsSubnet);
		alerter.l7info("aws.services.discovery.subnet.finished", subnetId);

		return subnet;
	}

	/**
	 * Builds the subnet model with its UUID from the subnet id and its name from the Name tag or
	 * the id; the caller links the VPC.
	 */
	private static com.company.product.hypervisors.aws.discovery.core.model.Subnet getSubnet(AwsDiscoveryItem di,
																							 DateTime timestamp,
																							 String regionId, Subnet awsSubnet) {
		com.company.product.hypervisors.aws.discovery.core.model.Subnet subnet =
				new com.company.product.hypervisors.aws.discovery.core.model.Subnet();
		String subnetUuid = toUuid(di, regionId, awsSubnet.getSubnetId());
		subnet.setUuid(subnetUuid)
				.setName(getName(awsSubnet.getTags(), awsSubnet.getSubnetId()))
				.setCidrBlock(awsSubnet.getCidrBlock())
				.setSubnetId(awsSubnet.getSubnetId())
				.setAvailabilityZoneId(awsSubnet.getAvailabilityZoneId())
				.setAdded(timestamp)
				.setUpdated(timestamp)
				.setCreatedByProduct(isProductCreated(awsSubnet.getTags()))
				.setCondition(NORMAL);

		return subnet;
	}

	/**
	 * Rebuilds one instance outside a full scan: it fetches the instance, its security groups, its
	 * own tags, volumes and interfaces. It returns a context in which only those lists can be
	 * non-empty. Region, zone, subnet and group VPC links are stubs carrying just a UUID, which
	 * compare's relinking steps swap for stored objects when found.
	 */
	public static AwsDiscoveryContext discoverInstance(AwsDiscoveryItem di, String regionId, String instanceId,
														 DateTime timestamp, Alerter alerter) {
		String accessKey = di.getAccessKey();
		String secretAccessKey = di.getSecretAccessKey();

		AmazonEC2 ec2 = AwsUtils.createAmazonEC2(accessKey, secretAccessKey, regionId);


		List<Region> regions = new ArrayList<>();
		List<com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone> availabilityZones = new ArrayList<>();
		List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> securityGroups = new ArrayList<>();
		List<Ec2Instance> ec2Instances = new ArrayList<>();
		List<com.company.product.hypervisors.aws.discovery.core.model.Vpc> vpcs = new ArrayList<>();
		List<com.company.product.hypervisors.aws.discovery.core.model.Subnet> subnets = new ArrayList<>();
		List<Volume> volumes = new ArrayList<>();
		List<NetworkInterface> networkInterfaces = new ArrayList<>();
		List<KeyPair> keyPairs = new ArrayList<>();
		List<Ami> replicaAmis = new ArrayList<>();
		List<Tag> tags = new ArrayList<>();
		List<Bucket> buckets = new ArrayList<>();


		alerter.l7info("aws.services.discovery.instance.accounting", instanceId);

		//region discover EC2 instances
		DescribeInstancesRequest describeInstancesRequest = new DescribeInstancesRequest().withInstanceIds(instanceId);
		DescribeInstancesResult describeInstancesResult;
		try {
			describeInstancesResult = ec2.describeInstances(describeInstancesRequest);
		} catch (AmazonServiceException ex) {
			if (AwsUtils.isInstanceNotFoundException(ex)) {
				// An unknown instance id gives a context with only an empty instance list set;
				// other EC2 errors are rethrown.
				return new AwsDiscoveryContext().setEc2Instances(ec2Instances);
			}
			throw ex;
		}
		for (Reservation reservation : describeInstancesResult.getReservations()) {
			for (Instance instance : reservation.getInstances()) {
				alerter.l7info("aws.services.discovery.instance.found", instance.getInstanceId(), instance.toString());

				// A terminated or shutting-down instance is skipped, leaving the instance list
				// empty.
				if (InstanceStateName.Terminated.toString().equals(instance.getState().getName()) ||
						InstanceStateName.ShuttingDown.toString().equals(instance.getState().getName())) {
					alerter.l7warn("aws.services.discovery.instance.is.terminated", instance.getInstanceId());
					continue;
				}

				String instanceUuid = toUuid(di, regionId, instance.getInstanceId());
				String instanceName = createName(instance.getTags(), instance.getInstanceId());
				String availabilityZoneId = instance.getPlacement() != null
						? instance.getPlacement().getAvailabilityZone()
						: null;

				//region discover SG
				alerter.l7info("aws.services.discovery.sg.starting");
				DescribeSecurityGroupsRequest describeSecurityGroupsRequest = new DescribeSecurityGroupsRequest();
				// An instance with a subnet has its groups looked up by group id; one without a
				// subnet has them looked up by group name.
				if (instance.getSubnetId() != null) {
					describeSecurityGroupsRequest.setGroupIds(instance.getSecurityGroups().stream()
							.map(GroupIdentifier::getGroupId)
							.collect(Collectors.toList()));
				} else {
					describeSecurityGroupsRequest.setGroupNames(instance.getSecurityGroups().stream()
							.map(GroupIdentifier::getGroupName)
							.collect(Collectors.toList()));
				}
				DescribeSecurityGroupsResult describeSecurityGroupsResult =
						ec2.describeSecurityGroups(describeSecurityGroupsRequest);
				for (SecurityGroup awsSecurityGroup : describeSecurityGroupsResult.getSecurityGroups()) {
					alerter.l7info("aws.services.discovery.sg.found", awsSecurityGroup.getGroupName(),
							awsSecurityGroup.toString());

					com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup securityGroup =
							new com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup();
					securityGroup.setUuid(toUuid(di, regionId, awsSecurityGroup.getGroupId()))
							.setGroupId(awsSecurityGroup.getGroupId())
							.setName(awsSecurityGroup.getGroupName())
							.setDescription(awsSecurityGroup.getDescription())
							.setRegion(new Region().setUuid(regionId))
							.setAdded(timestamp)
							.setUpdated(timestamp)
							.setCondition(NORMAL);

					if (awsSecurityGroup.getVpcId() != null) {
						// The VPC link is a stub with only the UUID, so compareSecurityGroups can
						// swap it for the stored VPC.
						securityGroup.setVpc(new com.company.product.hypervisors.aws.discovery.core.model.Vpc()
								.setUuid(toUuid(di, regionId, awsSecurityGroup.getVpcId())));
					}

					securityGroups.add(securityGroup);
				}
				alerter.l7info("aws.services.discovery.sg.finished");

				List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> instanceSecurityGroups = new ArrayList<>();
				for (GroupIdentifier groupIdentifier : instance.getSecurityGroups()) {
					com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup securityGroup = getItem(securityGroups,
							toUuid(di, regionId, groupIdentifier.getGroupId()));
					if (securityGroup != null) {
						instanceSecurityGroups.add(securityGroup);
					}
				}
				//endregion

				//region discover tags
				alerter.l7info("aws.services.discovery.tag.starting");
				DescribeTagsRequest describeTagsRequest = new DescribeTagsRequest();
				Filter filter = new Filter("resource-type", Collections.singletonList("instance"));
				// Unlike the region scan, the tag listing is narrowed to this instance by a
				// resource-id filter.
				Filter filterResourceId = new Filter("resource-id", Collections.singletonList(instance.getInstanceId()));
				describeTagsRequest.setFilters(Arrays.asList(filter, filterResourceId));
				DescribeTagsResult describeTagsResult = ec2.describeTags(describeTagsRequest);
				for (TagDescription tagDescription : describeTagsResult.getTags()) {
					alerter.l7info("aws.services.discovery.tag.found", tagDescription.getKey(), tagDescription.toString());

					String tagUuid = createTagUuid(di, regionId, tagDescription);
					// Tags are shared across reservations by their key-and-value UUID, as in the
					// region scan.
					if (!contains(tags, tagUuid)) {
						Tag tag = new Tag()
								.setUuid(tagUuid)
								.setRegion(new Region().setUuid(regionId))
								.setTagKey(tagDescription.getKey())
								.setTagValue(tagDescription.getValue())
								.setAdded(timestamp)
								.setUpdated(timestamp);
						tag.setCondition(NORMAL);

						tags.add(tag);
					}
				}
				alerter.l7info("aws.services.discovery.tag.finished");

				List<Tag> instanceTags = new ArrayList<>();
				for (com.amazonaws.services.ec2.model.Tag tag : instance.getTags()) {
					Tag instanceTag = getItem(tags, createTagUuid(di, regionId, tag));
					if (instanceTag != null) {
						instanceTags.add(instanceTag);
					}
				}
				//endregion

				try {
					Ec2Instance ec2Instance = new Ec2Instance()
							.setRegion(new Region().setUuid(regionId))
							.setUuid(instanceUuid)
							.setName(instanceName)
							.setNameTag(getNameTagValue(instance.getTags()))
							.setInstanceId(instance.getInstanceId())
							.setState(Ec2Instance.STATE.getByValue(instance.getState().getName()))
							.setPublicIp(instance.getPublicIpAddress())
							.setPublicDns(instance.getPublicDnsName())
							.setPrivateIp(instance.getPrivateIpAddress())
							.setPrivateDns(instance.getPrivateDnsName())
							.setInstanceType(instance.getInstanceType())
							.setVirtualizationType(instance.getVirtualizationType())
							.setPlatform(instance.getPlatform())
							.setAvailabilityZone(new com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone()
									.setUuid(toUuid(di, regionId, availabilityZoneId)))
							.setSubnet(instance.getSubnetId() == null ? null :
									new com.company.product.hypervisors.aws.discovery.core.model.Subnet()
											.setUuid(toUuid(di, regionId, instance.getSubnetId())))
							.setSecurityGroups(instanceSecurityGroups)
							.setAdded(timestamp)
							.setUpdated(timestamp)
							.setMarketplaceId(instance.getProductCodes().size() == 0 ? null
									: instance.getProductCodes().get(0).getProductCodeId())
							.setKeyPairName(instance.getKeyName())
							.setTags(instanceTags)
							.setCoreCount(AwsUtils.getInstanceCpuCoreCount(instance.getInstanceType()))
							.setMemorySize(AwsUtils.getInstanceMemorySize(instance.getInstanceType()));
					ec2Instance.setCondition(NORMAL);

					//region discover volumes and network interfaces
					DiscoverVolumesAndNetworkInterfacesResponse volumeAndInterfaceAdditionalInfoResponse =
							discoverVolumesAndNetworkInterfaces(di, ec2, regionId, instance, ec2Instance, timestamp, alerter);
					ec2Instance.setSize(getInstanceSize(volumeAndInterfaceAdditionalInfoResponse.getVolumes()));
					ec2Instance.setIpAddresses(ec2Instance.collectIpAddresses());

					ec2Instances.add(ec2Instance);
					volumes.addAll(volumeAndInterfaceAdditionalInfoResponse.getVolumes());
					networkInterfaces.addAll(volumeAndInterfaceAdditionalInfoResponse.getNetworkInterfaces());
					//endregion
				} catch (Throwable t) {
					alerter.error(t);
					alerter.l7warn("aws.services.discovery.instance.is.broken", instance.getInstanceId());

					Ec2Instance inaccessibleInstance = new Ec2Instance()
							.setRegion(new Region().setUuid(regionId))
							.setUuid(instanceUuid);
					inaccessibleInstance.setCondition(INACCESSIBLE);
					ec2Instances.add(inaccessibleInstance);
				}
			}
		}
		//endregion

		return new AwsDiscoveryContext()
				.setRegions(regions)
				.setEc2Instances(ec2Instances)
				.setVolumes(volumes)
				.setVpcs(vpcs)
				.setSubnets(subnets)
				.setAvailabilityZones(availabilityZones)
				.setSecurityGroups(securityGroups)
				.setNetworkInterfaces(networkInterfaces)
				.setKeyPairs(keyPairs)
				.setReplicaAmis(replicaAmis)
				.setTags(tags)
				.setBuckets(buckets);
	}

	/**
	 * Lists the account's own images that carry the given replica UUID tag value and turns each
	 * into a Savepoint. An exception from getSavepoint for any image ends the whole listing.
	 */
	public static List<Savepoint> discoverSavepoints(AmazonEC2 ec2, String replicaUuid, Alerter alerter) throws AwsDiscoveryServiceException {
		DescribeImagesRequest describeImagesRequest = new DescribeImagesRequest()
				.withOwners(CollectionUtils.arl(OWNER_SELF));
		List<Filter> filters = new ArrayList<>(1);
		// The filter name is tag: followed by the tag key, and its single value is the replica
		// UUID.
		filters.add(new Filter(TAG_FILTER_PREFIX + "Nakivo.Uuid",
				CollectionUtils.arl(replicaUuid)));
		describeImagesRequest.setFilters(filters);

		DescribeImagesResult describeImagesResult = ec2.describeImages(describeImagesRequest);
		List<Savepoint> savepoints = new ArrayList<>();
		for (Image image : describeImagesResult.getImages()) {
			Savepoint savepoint = getSavepoint(image, alerter);
			savepoints.add(savepoint);
		}

		return savepoints;
	}

	/**
	 * Builds a Savepoint from one image owned by the account, found by id. It returns null when
	 * EC2 reports the AMI as not found or lists nothing; other failures are rethrown.
	 */
	public static Savepoint discoverSavepoint(AwsDiscoveryItem di, String regionId, String imageId, Alerter alerter)
			throws AwsDiscoveryServiceException {
		String accessKey = di.getAccessKey();
		String secretAccessKey = di.getSecretAccessKey();
		AmazonEC2 ec2 = AwsUtils.createAmazonEC2(accessKey, secretAccessKey, regionId);

		DescribeImagesRequest describeImagesRequest = new DescribeImagesRequest()
				.withOwners(CollectionUtils.arl(OWNER_SELF))
				.withImageIds(imageId);
		DescribeImagesResult describeImagesResult;
		try {
			describeImagesResult = ec2.describeImages(describeImagesRequest);
		} catch (Throwable t) {
			if (AwsUtils.isAmiNotFoundException(t)) {
				return null;
			}
			throw t;
		}

		if (describeImagesResult.getImages().size() > 0) {
			return getSavepoint(describeImagesResult.getImages().get(0), alerter);
		}

		return null;
	}

	/**
	 * Maps an image to a FULL savepoint named after the image id. It gets one Disk per EBS mapping
	 * backed by a snapshot, and one Nic per interface described in the image's NIC and security
	 * group tags.
	 */
	private static Savepoint getSavepoint(Image image, Alerter alerter) throws AwsDiscoveryServiceException {
		// The recovery point tag supplies the savepoint UUID; without it this call sleeps and then
		// throws.
		String uuid = getSavepointUuid(image);
		String name = image.getImageId();

		Savepoint savepoint = new Savepoint()
				.setUuid(uuid)
				.setType(Savepoint.TYPE.FULL)
				.setName(name)
				.setVirtualizationType(image.getVirtualizationType())
				.setInstanceType(AwsUtils.getDefaultInstanceType(image.getVirtualizationType()))
				.setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
				.setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
				.setChecked(null)
				.setCreated(new DateTime(image.getCreationDate()))
				.setMetadata(null);

		List<Disk> disks = new ArrayList<>(image.getBlockDeviceMappings().size());
		String rootDeviceName = image.getRootDeviceName();
		for (BlockDeviceMapping blockDeviceMapping : image.getBlockDeviceMappings()) {
			// Mappings without EBS or without a snapshot id produce no disk.
			if (blockDeviceMapping.getEbs() != null && blockDeviceMapping.getEbs().getSnapshotId() != null) {
				String device = blockDeviceMapping.getDeviceName();
				Disk disk = new Disk()
						.setIdentifier(device)
						.setName(device)
						.setCapacityInKb(blockDeviceMapping.getEbs().getVolumeSize() * 1024 * 1024L)
						.setIsRoot(rootDeviceName != null && rootDeviceName.equals(device))
						.setSavepoint(savepoint);
				disks.add(disk);
			}
		}

		List<Nic> nics = new ArrayList<>();
		// A raw map from interface id to a map of the short keys az, pi, sg, subnet and vpc, built
		// by getNetworkInfoFromTags.
		Map tags = getNetworkInfoFromTags(image.getTags());
		if (!tags.isEmpty()) {
			for (Object nicId : tags.keySet()) {
				try {
					// The classic key gets no primary IP, subnet or VPC; only zone and groups are
					// read for it.
					boolean isClassic = nicId.equals("classic");
					Map nicInfos = (Map) tags.get(nicId);

					Nic nic = new Nic()
							.setIdentifier(nicId.toString())
							.setName(nicId.toString())
							.setAvailabilityZoneId(nicInfos.get("az").toString())
							.setNetworkInterfaceId(nicId.toString())
							.setPrimaryIp(isClassic ? null : nicInfos.get("pi").toString())
							.setSecurityGroupIds(nicInfos.get("sg").toString())
							.setSubnetId(isClassic ? null : nicInfos.get("subnet").toString())
							.setVpcId(isClassic ? null : nicInfos.get("vpc").toString())
							.setNetworkVid(null)
							.setSavepoint(savepoint);
					nics.add(nic);
				} catch (Exception ex) {
					alerter.l7warn("aws.services.discovery.image.nic.tags.is.invalid", image.getImageId());
					nics.clear();
					break;
				}
			}
		}
		savepoint.setVirtualDisks(disks).setVirtualNics(nics);

		return savepoint;
	}

	/**
	 * Returns the recovery point tag value on the first check when the image has it. Otherwise
	 * waited goes 1000, 2000 … 16000 ms; the loop ends once waited passes 15000, after 16 checks,
	 * and throws.
	 */
	private static String getSavepointUuid(Image image) throws AwsDiscoveryServiceException {
		int waited = 0;
		do {
			String uuid = getTagValue(image.getTags(), "Nakivo.RecoveryPoint");
			if (uuid != null) {
				return uuid;
			}

			Utils.sleepPeacefully(GET_UUID_RATE);
			waited += GET_UUID_RATE;
		} while (waited <= GET_UUID_TIMEOUT);

		throw new AwsDiscoveryServiceException(
				Lang.get("aws.services.ami.add.sp.cannot.find.uuid", image.getImageId()));
	}

	/**
	 * Groups the NIC tags and the security group tags of an image by interface id into raw maps.
	 * Several tags for the same interface merge into one map. Tags with any other key are ignored.
	 */
	private static Map getNetworkInfoFromTags(List<com.amazonaws.services.ec2.model.Tag> awsTags) {
		Map tags = new HashMap();
		for (com.amazonaws.services.ec2.model.Tag tag : awsTags) {
			Map valuesMap = new HashMap();

			String tagKey = tag.getKey();
			String networkInterfaceId = null;
			if (tagKey.startsWith("Nakivo.Nic:")) {
				// The interface id is the text between the first and second colon of the key.
				networkInterfaceId = tagKey.split(":")[1];

				// The existing map is reused so that values from the NIC tag and the security
				// group tag end up together.
				if (tags.containsKey(networkInterfaceId)) {
					valuesMap = (Map) tags.get(networkInterfaceId);
				}

				String[] tagValues = tag.getValue().split(":");
				for (String value : tagValues) {
					if (value.startsWith("vpc")) {
						valuesMap.put("vpc", value);
					} else if (value.startsWith("subnet")) {
						valuesMap.put("subnet", value);
					} else if (value.startsWith("pi")) {
						valuesMap.put("pi", value.split("-")[1]);
					} else {
						// Any token without a known prefix is stored as the zone, so the last such
						// token wins.
						valuesMap.put("az", value);
					}
				}
			} else if (tagKey.startsWith("Nakivo.Security.Groups:")) {
				networkInterfaceId = tagKey.split(":")[1];

				if (tags.containsKey(networkInterfaceId)) {
					valuesMap = (Map) tags.get(networkInterfaceId);
				}

				String tagValue = tag.getValue();
				if (tagValue != null && !tagValue.equals("")) {
					// Colons become commas: sg-1:sg-2 is stored as sg-1,sg-2. An empty or null
					// value adds nothing.
					valuesMap.put("sg", tagValue.replaceAll(":", ","));
				}
			}

			// An interface whose tags gave no value is not added; for other keys
			// networkInterfaceId stays null and nothing is stored.
			if (networkInterfaceId != null && !valuesMap.isEmpty()) {
				tags.put(networkInterfaceId, valuesMap);
			}
		}

		return tags;
	}

	/**
	 * Builds an Ami for one image id. The request has no owner filter, so any image visible to the
	 * account can be found. It returns null when the image is not found or nothing is listed.
	 * Unlike the region scan, it sets no replica UUID, region or savepoints.
	 */
	public static Ami discoverImage(AwsDiscoveryItem di, String regionId, String imageId, DateTime timestamp) {
		String accessKey = di.getAccessKey();
		String secretAccessKey = di.getSecretAccessKey();
		AmazonEC2 ec2 = AwsUtils.createAmazonEC2(accessKey, secretAccessKey, regionId);

		DescribeImagesRequest describeImagesRequest = new DescribeImagesRequest()
				.withImageIds(imageId);

		DescribeImagesResult describeImagesResult;
		try {
			describeImagesResult = ec2.describeImages(describeImagesRequest);
		} catch (Throwable t) {
			if (AwsUtils.isAmiNotFoundException(t)) {
				return null;
			}
			throw t;
		}

		if (describeImagesResult.getImages().size() == 0) {
			return null;
		}

		Image image = describeImagesResult.getImages().get(0);
		String originInstanceId = getTagValue(image.getTags(), "Nakivo.Origin");

		Ami result = new Ami()
				.setUuid(toUuid(di, regionId, image.getImageId()))
				.setAmiId(image.getImageId())
				.setName(getName(image.getTags(), image.getImageId()))
				.setVirtualizationType(image.getVirtualizationType())
				.setOriginInstanceId(originInstanceId)
				.setAdded(new DateTime(image.getCreationDate()))
				.setUpdated(timestamp)
				.setSize(getAmiSize(image));
		result.setCondition(NORMAL);

		return result;
	}

	/**
	 * Splits the difference between a fresh discovery (newContext) and the stored one
	 * (initialContext) into three contexts. Insert holds new objects whose parent links are
	 * swapped for stored ones where found. Delete holds stored objects with no new match. Update
	 * holds stored objects overwritten in place with new values, so they keep their stored
	 * identity. Matching is by UUID with or without the access key part; AMIs match by replica
	 * UUID.
	 */
	public static AwsComparedContext compare(AwsDiscoveryContext newContext, AwsDiscoveryContext initialContext) {
		List<Region> insertRegions = new ArrayList<>();
		List<Ec2Instance> insertEc2Instances = new ArrayList<>();
		List<Volume> insertVolumes = new ArrayList<>();
		List<com.company.product.hypervisors.aws.discovery.core.model.Vpc> insertVpcs = new ArrayList<>();
		List<com.company.product.hypervisors.aws.discovery.core.model.Subnet> insertSubnets = new ArrayList<>();
		List<com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone> insertAvailabilityZones = new ArrayList<>();
		List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> insertSecurityGroups = new ArrayList<>();
		List<NetworkInterface> insertNetworkInterfaces = new ArrayList<>();
		List<KeyPair> insertKeyPairs = new ArrayList<>();
		List<Ami> insertReplicaAmis = new ArrayList<>();
		List<Tag> insertTags = new ArrayList<>();
		List<Bucket> insertBuckets = new ArrayList<>();

		List<Region> deleteRegions = new ArrayList<>();
		List<Ec2Instance> deleteEc2Instances = new ArrayList<>();
		List<Volume> deleteVolumes = new ArrayList<>();
		List<com.company.product.hypervisors.aws.discovery.core.model.Vpc> deleteVpcs = new ArrayList<>();
		List<com.company.product.hypervisors.aws.discovery.core.model.Subnet> deleteSubnets = new ArrayList<>();
		List<com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone> deleteAvailabilityZones = new ArrayList<>();
		List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> deleteSecurityGroups = new ArrayList<>();
		List<NetworkInterface> deleteNetworkInterfaces = new ArrayList<>();
		List<KeyPair> deleteKeyPairs = new ArrayList<>();
		List<Ami> deleteReplicaAmis = new ArrayList<>();
		List<Tag> deleteTags = new ArrayList<>();
		List<Bucket> deleteBuckets = new ArrayList<>();

		List<Region> updateRegions = new ArrayList<>();
		List<Ec2Instance> updateEc2Instances = new ArrayList<>();
		List<Ec2Instance> addressChangedEc2Instances = new ArrayList<>();
		List<Volume> updateVolumes = new ArrayList<>();
		List<com.company.product.hypervisors.aws.discovery.core.model.Vpc> updateVpcs = new ArrayList<>();
		List<com.company.product.hypervisors.aws.discovery.core.model.Subnet> updateSubnets = new ArrayList<>();
		List<com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone> updateAvailabilityZones = new ArrayList<>();
		List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> updateSecurityGroups = new ArrayList<>();
		List<NetworkInterface> updateNetworkInterfaces = new ArrayList<>();
		List<KeyPair> updateKeyPairs = new ArrayList<>();
		List<Ami> updateReplicaAmis = new ArrayList<>();
		List<Tag> updateTags = new ArrayList<>();
		List<Bucket> updateBuckets = new ArrayList<>();

		compareRegions(newContext, initialContext, insertRegions, deleteRegions, updateRegions);
		// Instances are compared before volumes, interfaces and tags. For an instance now
		// INACCESSIBLE, compareEc2Instances removes its volumes, interfaces and tags from
		// initialContext, so the later passes neither delete nor update them.
		compareEc2Instances(newContext, initialContext, insertEc2Instances, deleteEc2Instances, updateEc2Instances, addressChangedEc2Instances);
		compareVolumes(newContext, initialContext, insertVolumes, deleteVolumes, updateVolumes);
		compareVpcs(newContext, initialContext, insertVpcs, deleteVpcs, updateVpcs);
		compareSubnets(newContext, initialContext, insertSubnets, deleteSubnets, updateSubnets);
		compareAvailabilityZones(newContext, initialContext, insertAvailabilityZones, deleteAvailabilityZones, updateAvailabilityZones);
		compareSecurityGroups(newContext, initialContext, insertSecurityGroups, deleteSecurityGroups, updateSecurityGroups);
		compareNetworkInterfaces(newContext, initialContext, insertNetworkInterfaces, deleteNetworkInterfaces, updateNetworkInterfaces);
		compareKeyPairs(newContext, initialContext, insertKeyPairs, deleteKeyPairs, updateKeyPairs);
		compareReplicaAmis(newContext, initialContext, insertReplicaAmis, deleteReplicaAmis, updateReplicaAmis);
		compareEc2InstanceTag(newContext, initialContext, insertTags, deleteTags, updateTags);
		compareBuckets(newContext, initialContext, insertBuckets, deleteBuckets, updateBuckets);

		AwsDiscoveryContext insertModel = new AwsDiscoveryContext()
				.setRegions(insertRegions)
				.setEc2Instances(insertEc2Instances)
				.setVolumes(insertVolumes)
				.setVpcs(insertVpcs)
				.setSubnets(insertSubnets)
				.setAvailabilityZones(insertAvailabilityZones)
				.setSecurityGroups(insertSecurityGroups)
				.setNetworkInterfaces(insertNetworkInterfaces)
				.setKeyPairs(insertKeyPairs)
				.setReplicaAmis(insertReplicaAmis)
				.setTags(insertTags)
				.setBuckets(insertBuckets);
		AwsDiscoveryContext deleteModel = new AwsDiscoveryContext()
				.setRegions(deleteRegions)
				.setEc2Instances(deleteEc2Instances)
				.setVolumes(deleteVolumes)
				.setVpcs(deleteVpcs)
				.setSubnets(deleteSubnets)
				.setAvailabilityZones(deleteAvailabilityZones)
				.setSecurityGroups(deleteSecurityGroups)
				.setNetworkInterfaces(deleteNetworkInterfaces)
				.setKeyPairs(deleteKeyPairs)
				.setReplicaAmis(deleteReplicaAmis)
				.setTags(deleteTags)
				.setBuckets(deleteBuckets);
		AwsDiscoveryContext updateModel = new AwsDiscoveryContext()
				.setRegions(updateRegions)
				.setEc2Instances(updateEc2Instances)
				.setVolumes(updateVolumes)
				.setVpcs(updateVpcs)
				.setSubnets(updateSubnets)
				.setAvailabilityZones(updateAvailabilityZones)
				.setSecurityGroups(updateSecurityGroups)
				.setNetworkInterfaces(updateNetworkInterfaces)
				.setKeyPairs(updateKeyPairs)
				.setReplicaAmis(updateReplicaAmis)
				.setAddressChangedEc2Instances(addressChangedEc2Instances)
				.setTags(updateTags)
				.setBuckets(updateBuckets);

		return new AwsComparedContext()
				.setInsertContext(insertModel)
				.setDeleteContext(deleteModel)
				.setUpdateContext(updateModel);
	}

	/**
	 * AMIs match on replica UUID rather than UUID, so a newer image for the same replica updates
	 * the stored AMI instead of inserting a second one. The stored AMI takes the new UUID, image
	 * id, size and condition. Its savepoint list only grows: new savepoints whose UUID it lacks
	 * are appended, and none are removed.
	 */
	private static void compareReplicaAmis(AwsDiscoveryContext newContext, AwsDiscoveryContext oldContext,
										   List<Ami> insertReplicaAmis, List<Ami> deleteReplicaAmis,
										   List<Ami> updateReplicaAmis) {
		List<Ami> newReplicaAmis = newContext.getReplicaAmis();
		List<Ami> oldReplicaAmis = oldContext.getReplicaAmis();
		List<Region> regions = oldContext.getRegions();

		for (Ami newAmi : newReplicaAmis) {
			if (!containsAmi(oldReplicaAmis, newAmi)) {
				Region existingRegion = getItem(regions, newAmi.getRegion().getUuid());
				if (existingRegion != null) {
					newAmi.setRegion(existingRegion);
				}

				insertReplicaAmis.add(newAmi);
			}
		}

		for (Ami oldAmi : oldReplicaAmis) {
			if (!containsAmi(newReplicaAmis, oldAmi)) {
				deleteReplicaAmis.add(oldAmi);
			}
		}

		for (Ami oldAmi : oldReplicaAmis) {
			if (!containsAmi(insertReplicaAmis, oldAmi) &&
					!containsAmi(deleteReplicaAmis, oldAmi)) {
				// Cannot throw here, because only stored AMIs whose replica UUID is also in the
				// new list reach this point.
				Ami newAmi = getExistingAmi(newReplicaAmis, oldAmi.getReplicaUuid());
				oldAmi.setUuid(newAmi.getUuid())
						.setAmiId(newAmi.getAmiId())
						.setVirtualizationType(newAmi.getVirtualizationType())
						.setOriginInstanceId(newAmi.getOriginInstanceId())
						.setUpdated(newAmi.getUpdated())
						.setSize(newAmi.getSize())
						.setCondition(newAmi.getCondition());
				List<Savepoint> savepoints = oldAmi.getSavepoints();
				// Savepoints are deduplicated by UUID, so a savepoint seen in an earlier run is
				// not added twice.
				List<String> existingSavepointUuids = savepoints.stream()
						.map(Savepoint::getUuid).collect(Collectors.toList());
				for (Savepoint sp : newAmi.getSavepoints()) {
					if (!existingSavepointUuids.contains(sp.getUuid())) {
						savepoints.add(sp);
					}
				}
				oldAmi.setSavepoints(savepoints);

				updateReplicaAmis.add(oldAmi);
			}
		}
	}

	/**
	 * Three passes that most compare methods share. New items with no stored match are inserted
	 * after being pointed at the stored region. Stored items with no new match are deleted. Stored
	 * items matched in both lists are updated in place from the new item. Key pairs copy only
	 * UUID, updated time and condition.
	 */
	private static void compareKeyPairs(AwsDiscoveryContext newContext, AwsDiscoveryContext oldContext,
										List<KeyPair> insertKeyPairs, List<KeyPair> deleteKeyPairs,
										List<KeyPair> updateKeyPairs) {
		List<KeyPair> newKeyPairs = newContext.getKeyPairs();
		List<KeyPair> oldKeyPairs = oldContext.getKeyPairs();
		List<Region> regions = oldContext.getRegions();

		for (KeyPair newKeyPair : newKeyPairs) {
			if (!contains(oldKeyPairs, newKeyPair)) {
				Region existingRegion = getItem(regions, newKeyPair.getRegion().getUuid());
				if (existingRegion != null) {
					newKeyPair.setRegion(existingRegion);
				}

				insertKeyPairs.add(newKeyPair);
			}
		}

		for (KeyPair oldKeyPair : oldKeyPairs) {
			if (!contains(newKeyPairs, oldKeyPair)) {
				deleteKeyPairs.add(oldKeyPair);
			}
		}

		for (KeyPair oldKeyPair : oldKeyPairs) {
			// Matching is symmetric, so no stored item can match an inserted one. This selects
			// exactly the stored items that also appear in the new context, and getExistingItem
			// cannot throw.
			if (!contains(insertKeyPairs, oldKeyPair) && !contains(deleteKeyPairs, oldKeyPair)) {
				KeyPair newKeyPair = getExistingItem(newKeyPairs, oldKeyPair.getUuid());
				// setUuid moves the stored object to the new UUID; AK1_us-east-1_mykey becomes
				// AK2_us-east-1_mykey after an access key change.
				oldKeyPair.setUuid(newKeyPair.getUuid())
						.setUpdated(newKeyPair.getUpdated())
						.setCondition(newKeyPair.getCondition());

				updateKeyPairs.add(oldKeyPair);
			}
		}
	}

	/**
	 * Subnets link to a VPC rather than a region, so the new subnet's VPC is swapped for the
	 * stored VPC when one matches. Updates copy name, zone id, updated time and condition; CIDR
	 * and subnet id stay as stored.
	 */
	private static void compareSubnets(AwsDiscoveryContext newContext, AwsDiscoveryContext oldContext,
									   List<com.company.product.hypervisors.aws.discovery.core.model.Subnet> insertSubnets,
									   List<com.company.product.hypervisors.aws.discovery.core.model.Subnet> deleteSubnets,
									   List<com.company.product.hypervisors.aws.discovery.core.model.Subnet> updateSubnets) {
		List<com.company.product.hypervisors.aws.discovery.core.model.Subnet> newSubnets = newContext.getSubnets();
		List<com.company.product.hypervisors.aws.discovery.core.model.Subnet> oldSubnets = oldContext.getSubnets();
		List<com.company.product.hypervisors.aws.discovery.core.model.Vpc> vpcs = oldContext.getVpcs();

		for (com.company.product.hypervisors.aws.discovery.core.model.Subnet newSubnet : newSubnets) {
			if (!contains(oldSubnets, newSubnet)) {
				com.company.product.hypervisors.aws.discovery.core.model.Vpc existingVpc = getItem(vpcs,
						newSubnet.getVpc().getUuid());
				if (existingVpc != null) {
					newSubnet.setVpc(existingVpc);
				}

				insertSubnets.add(newSubnet);
			}
		}

		for (com.company.product.hypervisors.aws.discovery.core.model.Subnet oldSubnet : oldSubnets) {
			if (!contains(newSubnets, oldSubnet)) {
				deleteSubnets.add(oldSubnet);
			}
		}

		for (com.company.product.hypervisors.aws.discovery.core.model.Subnet oldSubnet : oldSubnets) {
			if (!contains(insertSubnets, oldSubnet) && !contains(deleteSubnets, oldSubnet)) {
				com.company.product.hypervisors.aws.discovery.core.model.Subnet newSubnet = getExistingItem(newSubnets,
						oldSubnet.getUuid());
				oldSubnet.setUuid(newSubnet.getUuid())
						.setName(newSubnet.getName())
						.setAvailabilityZoneId(newSubnet.getAvailabilityZoneId())
						.setUpdated(newSubnet.getUpdated())
						.setCondition(newSubnet.getCondition());

				updateSubnets.add(oldSubnet);
			}
		}
	}

	/**
	 * Same three passes for VPCs, relinked to the stored region. Updates copy name, updated time
	 * and condition.
	 */
	private static void compareVpcs(AwsDiscoveryContext newContext, AwsDiscoveryContext oldContext,
									List<com.company.product.hypervisors.aws.discovery.core.model.Vpc> insertVpcs,
									List<com.company.product.hypervisors.aws.discovery.core.model.Vpc> deleteVpcs,
									List<com.company.product.hypervisors.aws.discovery.core.model.Vpc> updateVpcs) {
		List<com.company.product.hypervisors.aws.discovery.core.model.Vpc> newVpcs = newContext.getVpcs();
		List<com.company.product.hypervisors.aws.discovery.core.model.Vpc> oldVpcs = oldContext.getVpcs();
		List<Region> regions = oldContext.getRegions();

		for (com.company.product.hypervisors.aws.discovery.core.model.Vpc newVpc : newVpcs) {
			if (!contains(oldVpcs, newVpc)) {
				Region existingRegion = getItem(regions, newVpc.getRegion().getUuid());
				if (existingRegion != null) {
					newVpc.setRegion(existingRegion);
				}

				insertVpcs.add(newVpc);
			}
		}

		for (com.company.product.hypervisors.aws.discovery.core.model.Vpc oldVpc : oldVpcs) {
			if (!contains(newVpcs, oldVpc)) {
				deleteVpcs.add(oldVpc);
			}
		}

		for (com.company.product.hypervisors.aws.discovery.core.model.Vpc oldVpc : oldVpcs) {
			if (!contains(insertVpcs, oldVpc) && !contains(deleteVpcs, oldVpc)) {
				com.company.product.hypervisors.aws.discovery.core.model.Vpc newVpc = getExistingItem(newVpcs,
						oldVpc.getUuid());
				oldVpc.setUuid(newVpc.getUuid())
						.setName(newVpc.getName())
						.setUpdated(newVpc.getUpdated())
						.setCondition(newVpc.getCondition());

				updateVpcs.add(oldVpc);
			}
		}
	}

	/**
	 * Inserted and updated volumes are both pointed at the stored instance when one matches.
	 * Updates copy name, size, device, root flag, marketplace id, updated time and condition.
	 */
	private static void compareVolumes(AwsDiscoveryContext newContext, AwsDiscoveryContext oldContext,
									   List<Volume> insertVolumes, List<Volume> deleteVolumes,
									   List<Volume> updateVolumes) {
		List<Volume> newVolumes = newContext.getVolumes();
		List<Volume> oldVolumes = oldContext.getVolumes();
		List<Ec2Instance> ec2Instances = oldContext.getEc2Instances();

		for (Volume newVolume : newVolumes) {
			if (!contains(oldVolumes, newVolume)) {
				updateVolumeDependants(newVolume, ec2Instances);

				insertVolumes.add(newVolume);
			}
		}

		for (Volume oldVolume : oldVolumes) {
			if (!contains(newVolumes, oldVolume)) {
				deleteVolumes.add(oldVolume);
			}
		}

		for (Volume oldVolume : oldVolumes) {
			if (!contains(insertVolumes, oldVolume) && !contains(deleteVolumes, oldVolume)) {
				Volume newVolume = getExistingItem(newVolumes, oldVolume.getUuid());
				oldVolume.setUuid(newVolume.getUuid())
						.setName(newVolume.getName())
						.setSizeInGb(newVolume.getSizeInGb())
						.setDevice(newVolume.getDevice())
						.setUpdated(newVolume.getUpdated())
						.setIsRoot(newVolume.getIsRoot())
						.setMarketplaceId(newVolume.getMarketplaceId())
						.setCondition(newVolume.getCondition());
				updateVolumeDependants(oldVolume, ec2Instances);

				updateVolumes.add(oldVolume);
			}
		}
	}

	/**
	 * When no stored instance matches, the volume keeps the instance object it came with, so it
	 * still points into the new context.
	 */
	private static void updateVolumeDependants(Volume volume, List<Ec2Instance> ec2Instances) {
		Ec2Instance existingEc2Instance = getItem(ec2Instances, volume.getEc2Instance().getUuid());
		if (existingEc2Instance != null) {
			volume.setEc2Instance(existingEc2Instance);
		}
	}

	/**
	 * A stored instance whose new copy is NORMAL takes all its descriptive fields and is relinked
	 * to the stored region, zone, subnet, groups and tags. One whose new copy is INACCESSIBLE
	 * keeps its stored fields but becomes INACCESSIBLE. Both kinds go into the update list.
	 */
	private static void compareEc2Instances(AwsDiscoveryContext newContext, AwsDiscoveryContext oldContext,
											List<Ec2Instance> insertEc2Instances, List<Ec2Instance> deleteEc2Instances,
											List<Ec2Instance> updateEc2Instances,
											List<Ec2Instance> addressChangedEc2Instances) {
		List<Ec2Instance> newEc2Instances = newContext.getEc2Instances();
		List<Ec2Instance> oldEc2Instances = oldContext.getEc2Instances();
		List<Region> regions = oldContext.getRegions();
		List<com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone> availabilityZones = oldContext.getAvailabilityZones();
		List<com.company.product.hypervisors.aws.discovery.core.model.Subnet> subnets = oldContext.getSubnets();
		List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> securityGroups = oldContext.getSecurityGroups();
		List<Tag> tags = oldContext.getTags();

		for (Ec2Instance newEc2Instance : newEc2Instances) {
			if (!contains(oldEc2Instances, newEc2Instance)) {
				updateEc2InstanceDependants(newEc2Instance, regions, availabilityZones, subnets, securityGroups, tags);

				insertEc2Instances.add(newEc2Instance);
			}
		}

		for (Ec2Instance oldEc2Instance : oldEc2Instances) {
			if (!contains(newEc2Instances, oldEc2Instance)) {
				deleteEc2Instances.add(oldEc2Instance);
			}
		}

		for (Ec2Instance oldEc2Instance : oldEc2Instances) {
			if (!contains(insertEc2Instances, oldEc2Instance) && !contains(deleteEc2Instances, oldEc2Instance)) {
				Ec2Instance newEc2Instance = getExistingItem(newEc2Instances, oldEc2Instance.getUuid());
				if (newEc2Instance.getCondition().isNormal()) {
					// The address check runs before the fields are overwritten. Objects.equals
					// counts two nulls as equal, so an instance that never had an address is not
					// reported.
					if (!Objects.equals(oldEc2Instance.getHostNameOrIp(), newEc2Instance.getHostNameOrIp())) {
						addressChangedEc2Instances.add(oldEc2Instance);
					}

					oldEc2Instance.setUuid(newEc2Instance.getUuid())
							.setName(newEc2Instance.getName())
							.setNameTag(newEc2Instance.getNameTag())
							.setState(newEc2Instance.getState())
							.setUpdated(newEc2Instance.getUpdated())
							.setPublicIp(newEc2Instance.getPublicIp())
							.setPublicDns(newEc2Instance.getPublicDns())
							.setPrivateIp(newEc2Instance.getPrivateIp())
							.setPrivateDns(newEc2Instance.getPrivateDns())
							.setInstanceType(newEc2Instance.getInstanceType())
							.setVirtualizationType(newEc2Instance.getVirtualizationType())
							.setMarketplaceId(newEc2Instance.getMarketplaceId())
							.setKeyPairName(newEc2Instance.getKeyPairName())
							.setSecurityGroups(newEc2Instance.getSecurityGroups())
							.setTags(newEc2Instance.getTags())
							.setIpAddresses(newEc2Instance.getIpAddresses())
							.setCondition(newEc2Instance.getCondition());
					updateEc2InstanceDependants(oldEc2Instance, regions, availabilityZones, subnets, securityGroups, tags);
				} else {
					// Stored volumes, interfaces and tags of the instance are removed from
					// initialContext, which changes what the later compare passes see.
					oldEc2Instance.setCondition(INACCESSIBLE);
					for (Volume volume : oldEc2Instance.getVolumes()) {
						removeItem(oldContext.getVolumes(), volume.getUuid());
					}
					for (NetworkInterface networkInterface : oldEc2Instance.getNetworkInterfaces()) {
						removeItem(oldContext.getNetworkInterfaces(), networkInterface.getUuid());
					}
					for (Tag tag : oldEc2Instance.getTags()) {
						removeItem(oldContext.getTags(), tag.getUuid());
					}
				}

				updateEc2Instances.add(oldEc2Instance);
			}
		}
	}

	/**
	 * Swaps each linked object for the stored one with a matching UUID. An unmatched region, zone
	 * or subnet is left as it is, and unmatched groups and tags keep their new objects in a fresh
	 * list. A null or empty group or tag list is left untouched.
	 */
	private static void updateEc2InstanceDependants(Ec2Instance ec2Instance, List<Region> regions,
													List<com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone> availabilityZones,
													List<com.company.product.hypervisors.aws.discovery.core.model.Subnet> subnets,
													List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> securityGroups,
													List<Tag> tags) {
		Region existingRegion = getItem(regions, ec2Instance.getRegion().getUuid());
		if (existingRegion != null) {
			ec2Instance.setRegion(existingRegion);
		}

		if (ec2Instance.getAvailabilityZone() != null) {
			com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone existingAvailabilityZone =
					getItem(availabilityZones, ec2Instance.getAvailabilityZone().getUuid());
			if (existingAvailabilityZone != null) {
				ec2Instance.setAvailabilityZone(existingAvailabilityZone);
			}
		}

		if (ec2Instance.getSubnet() != null) {
			com.company.product.hypervisors.aws.discovery.core.model.Subnet existingSubnet =
					getItem(subnets, ec2Instance.getSubnet().getUuid());
			if (existingSubnet != null) {
				ec2Instance.setSubnet(existingSubnet);
			}
		}

		if (ec2Instance.getSecurityGroups() != null && ec2Instance.getSecurityGroups().size() > 0) {
			List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> instanceSecurityGroups = new ArrayList<>();
			for (com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup securityGroup : ec2Instance.getSecurityGroups()) {
				com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup existingSecurityGroup =
						getItem(securityGroups, securityGroup.getUuid());
				if (existingSecurityGroup != null) {
					instanceSecurityGroups.add(existingSecurityGroup);
				} else {
					instanceSecurityGroups.add(securityGroup);
				}
			}

			ec2Instance.setSecurityGroups(instanceSecurityGroups);
		}

		if (ec2Instance.getTags() != null && ec2Instance.getTags().size() > 0) {
			List<Tag> instanceTags = new ArrayList<>();
			for (Tag tag : ec2Instance.getTags()) {
				Tag existingTag = getItem(tags, tag.getUuid());
				if (existingTag != null) {
					instanceTags.add(existingTag);
				} else {
					instanceTags.add(tag);
				}
			}

			ec2Instance.setTags(instanceTags);
		}
	}

	/**
	 * Regions are compared without relinking. Updates copy UUID, updated time and condition, so a
	 * region that turned INACCESSIBLE is stored as such.
	 */
	private static void compareRegions(AwsDiscoveryContext newContext, AwsDiscoveryContext oldContext,
									   List<Region> insertRegions, List<Region> deleteRegions,
									   List<Region> updateRegions) {
		List<Region> newRegions = newContext.getRegions();
		List<Region> oldRegions = oldContext.getRegions();

		for (Region newRegion : newRegions) {
			if (!contains(oldRegions, newRegion)) {
				insertRegions.add(newRegion);
			}
		}

		for (Region oldRegion : oldRegions) {
			if (!contains(newRegions, oldRegion)) {
				deleteRegions.add(oldRegion);
			}
		}

		for (Region oldRegion : oldRegions) {
			if (!contains(insertRegions, oldRegion) && !contains(deleteRegions, oldRegion)) {
				Region newRegion = getExistingItem(newRegions, oldRegion.getUuid());
				oldRegion.setUuid(newRegion.getUuid())
						.setUpdated(newRegion.getUpdated())
						.setCondition(newRegion.getCondition());

				updateRegions.add(oldRegion);
			}
		}
	}

	/**
	 * Zones relink to the stored region. Updates copy UUID, state and updated time, but not the
	 * condition.
	 */
	private static void compareAvailabilityZones(AwsDiscoveryContext newContext, AwsDiscoveryContext oldContext,
												 List<com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone> insertAvailabilityZones,
												 List<com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone> deleteAvailabilityZones,
												 List<com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone> updateAvailabilityZones) {
		List<com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone> newAvailabilityZones =
				newContext.getAvailabilityZones();
		List<com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone> oldAvailabilityZones =
				oldContext.getAvailabilityZones();
		List<Region> regions = oldContext.getRegions();

		for (com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone newAvailabilityZone :
				newAvailabilityZones) {
			if (!contains(oldAvailabilityZones, newAvailabilityZone)) {
				Region existingRegion = getItem(regions, newAvailabilityZone.getRegion().getUuid());
				if (existingRegion != null) {
					newAvailabilityZone.setRegion(existingRegion);
				}

				insertAvailabilityZones.add(newAvailabilityZone);
			}
		}

		for (com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone oldAvailabilityZone :
				oldAvailabilityZones) {
			if (!contains(newAvailabilityZones, oldAvailabilityZone)) {
				deleteAvailabilityZones.add(oldAvailabilityZone);
			}
		}

		for (com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone oldAvailabilityZone :
				oldAvailabilityZones) {
			if (!contains(insertAvailabilityZones, oldAvailabilityZone) &&
					!contains(deleteAvailabilityZones, oldAvailabilityZone)) {
				com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone newAvailabilityZone =
						getExistingItem(newAvailabilityZones, oldAvailabilityZone.getUuid());
				oldAvailabilityZone.setUuid(newAvailabilityZone.getUuid())
						.setState(newAvailabilityZone.getState())
						.setUpdated(newAvailabilityZone.getUpdated());

				updateAvailabilityZones.add(oldAvailabilityZone);
			}
		}
	}

	/**
	 * Buckets relink to the stored region. Updates copy UUID, updated time and the object lock
	 * flag.
	 */
	private static void compareBuckets(AwsDiscoveryContext newContext, AwsDiscoveryContext oldContext,
									   List<Bucket> insertBuckets, List<Bucket> deleteBuckets,
									   List<Bucket> updateBuckets) {
		List<Bucket> newBuckets = newContext.getBuckets();
		List<Bucket> oldBuckets = oldContext.getBuckets();
		List<Region> regions = oldContext.getRegions();

		for (Bucket newBucket : newBuckets) {
			if (!contains(oldBuckets, newBucket)) {
				Region existingRegion = getItem(regions, newBucket.getRegion().getUuid());
				if (existingRegion != null) {
					newBucket.setRegion(existingRegion);
				}

				insertBuckets.add(newBucket);
			}
		}

		for (Bucket oldBucket : oldBuckets) {
			if (!contains(newBuckets, oldBucket)) {
				deleteBuckets.add(oldBucket);
			}
		}

		for (Bucket oldBucket : oldBuckets) {
			if (!contains(insertBuckets, oldBucket) && !contains(deleteBuckets, oldBucket)) {
				Bucket newBucket = getExistingItem(newBuckets, oldBucket.getUuid());
				oldBucket.setUuid(newBucket.getUuid())
						.setUpdated(newBucket.getUpdated())
						.setSupportObjectLock(newBucket.getSupportObjectLock());

				updateBuckets.add(oldBucket);
			}
		}
	}

	/**
	 * Groups relink to the stored region and, when they have one, to the stored VPC. Updates copy
	 * name, description, updated time and condition, and the VPC link of a stored group is left as
	 * it is.
	 */
	private static void compareSecurityGroups(AwsDiscoveryContext newContext, AwsDiscoveryContext oldContext,
											  List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> insertSecurityGroups,
											  List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> deleteSecurityGroups,
											  List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> updateSecurityGroups) {
		List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> newSecurityGroups =
				newContext.getSecurityGroups();
		List<com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup> oldSecurityGroups =
				oldContext.getSecurityGroups();
		List<Region> regions = oldContext.getRegions();
		List<com.company.product.hypervisors.aws.discovery.core.model.Vpc> vpcs = oldContext.getVpcs();

		for (com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup newSecurityGroup :
				newSecurityGroups) {
			if (!contains(oldSecurityGroups, newSecurityGroup)) {
				Region existingRegion = getItem(regions, newSecurityGroup.getRegion().getUuid());
				if (existingRegion != null) {
					newSecurityGroup.setRegion(existingRegion);
				}

				if (newSecurityGroup.getVpc() != null) {
					com.company.product.hypervisors.aws.discovery.core.model.Vpc existingVpc =
							getItem(vpcs, newSecurityGroup.getVpc().getUuid());
					if (existingVpc != null) {
						newSecurityGroup.setVpc(existingVpc);
					}
				}

				insertSecurityGroups.add(newSecurityGroup);
			}
		}

		for (com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup oldSecurityGroup :
				oldSecurityGroups) {
			if (!contains(newSecurityGroups, oldSecurityGroup)) {
				deleteSecurityGroups.add(oldSecurityGroup);
			}
		}

		for (com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup oldSecurityGroup :
				oldSecurityGroups) {
			if (!contains(insertSecurityGroups, oldSecurityGroup) && !contains(deleteSecurityGroups, oldSecurityGroup)) {
				com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup newSecurityGroup =
						getExistingItem(newSecurityGroups, oldSecurityGroup.getUuid());
				oldSecurityGroup.setUuid(newSecurityGroup.getUuid())
						.setName(newSecurityGroup.getName())
						.setDescription(newSecurityGroup.getDescription())
						.setUpdated(newSecurityGroup.getUpdated())
						.setCondition(newSecurityGroup.getCondition());

				updateSecurityGroups.add(oldSecurityGroup);
			}
		}
	}

	/**
	 * Interfaces, inserted or updated, are pointed at the stored instance when one matches.
	 * Updates copy name, MAC address, private addresses, updated time and condition.
	 */
	private static void compareNetworkInterfaces(AwsDiscoveryContext newContext, AwsDiscoveryContext oldContext,
												 List<NetworkInterface> insertNetworkInterfaces,
												 List<NetworkInterface> deleteNetworkInterfaces,
												 List<NetworkInterface> updateNetworkInterfaces) {
		List<NetworkInterface> newNetworkInterfaces = newContext.getNetworkInterfaces();
		List<NetworkInterface> oldNetworkInterfaces = oldContext.getNetworkInterfaces();
		List<Ec2Instance> ec2Instances = oldContext.getEc2Instances();

		for (NetworkInterface newNetworkInterface : newNetworkInterfaces) {
			if (!contains(oldNetworkInterfaces, newNetworkInterface)) {
				updateNetworkInterfaceDependants(newNetworkInterface, ec2Instances);

				insertNetworkInterfaces.add(newNetworkInterface);
			}
		}

		for (NetworkInterface oldNetworkInterface : oldNetworkInterfaces) {
			if (!contains(newNetworkInterfaces, oldNetworkInterface)) {
				deleteNetworkInterfaces.add(oldNetworkInterface);
			}
		}

		for (NetworkInterface oldNetworkInterface : oldNetworkInterfaces) {
			if (!contains(insertNetworkInterfaces, oldNetworkInterface) &&
					!contains(deleteNetworkInterfaces, oldNetworkInterface)) {
				NetworkInterface newNetworkInterface = getExistingItem(newNetworkInterfaces, oldNetworkInterface.getUuid());
				oldNetworkInterface.setUuid(newNetworkInterface.getUuid())
						.setName(newNetworkInterface.getName())
						.setMacAddress(newNetworkInterface.getMacAddress())
						.setPrivateIpAddresses(newNetworkInterface.getPrivateIpAddresses())
						.setUpdated(newNetworkInterface.getUpdated())
						.setCondition(newNetworkInterface.getCondition());
				updateNetworkInterfaceDependants(oldNetworkInterface, ec2Instances);

				updateNetworkInterfaces.add(oldNetworkInterface);
			}
		}
	}

	/**
	 * When no stored instance matches, the interface keeps the instance object it came with.
	 */
	private static void updateNetworkInterfaceDependants(NetworkInterface networkInterface,
														 List<Ec2Instance> ec2Instances) {
		Ec2Instance existingEc2Instance = getItem(ec2Instances, networkInterface.getEc2Instance().getUuid());
		if (existingEc2Instance != null) {
			networkInterface.setEc2Instance(existingEc2Instance);
		}
	}

	private static boolean contains(List<? extends IdentifiableUuid> container, IdentifiableUuid itemToCheck) {
		return contains(container, itemToCheck.getUuid());
	}

	/**
	 * Linear scan. An item matches on an equal UUID or on an equal tail after the access key.
	 */
	private static boolean contains(List<? extends IdentifiableUuid> container, String uuid) {
		for (IdentifiableUuid item : container) {
			if (item.getUuid().equals(uuid) || equalsIgnoreAccessKey(item.getUuid(), uuid)) {
				return true;
			}
		}
		return false;
	}

	// Compares UUIDs with the leading access key part cut off
	private static boolean equalsIgnoreAccessKey(String uuid1, String uuid2) {
		if (uuid1.contains(UUID_SEPARATOR) && uuid2.contains(UUID_SEPARATOR)) {
			// The cut keeps the separator: AK1_us-east-1_i-1 and AK2_us-east-1_i-1 both become
			// _us-east-1_i-1 and match. A UUID without any separator never matches here.
			String uuidNoAccessKey1 = uuid1.substring(uuid1.indexOf(UUID_SEPARATOR));
			String uuidNoAccessKey2 = uuid2.substring(uuid2.indexOf(UUID_SEPARATOR));
			return uuidNoAccessKey1.equals(uuidNoAccessKey2);
		}
		return false;
	}

	/**
	 * Matches on replica UUID only, ignoring UUID and image id.
	 */
	private static boolean containsAmi(List<Ami> amis, Ami amiToCheck) {
		for (Ami ami : amis) {
			if (ami.getReplicaUuid().equals(amiToCheck.getReplicaUuid())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first AMI with that replica UUID; throws FeatureNotSupportedException when there
	 * is none.
	 */
	private static Ami getExistingAmi(List<Ami> amis, String replicaUuid) {
		for (Ami ami : amis) {
			if (ami.getReplicaUuid().equals(replicaUuid)) {
				return ami;
			}
		}
		throw new FeatureNotSupportedException("Cannot find AMI with replica UUID: " + replicaUuid);
	}

	/**
	 * Returns the first item that matches by full UUID or by the part after the access key, and
	 * null when none does.
	 */
	private static <T extends IdentifiableUuid> T getItem(List<T> container, String uuid) {
		for (T item : container) {
			if (item.getUuid().equals(uuid) || equalsIgnoreAccessKey(item.getUuid(), uuid)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * A miss throws FeatureNotSupportedException. In collectEc2Entities that ends the region; in
	 * compare it ends the comparison.
	 */
	private static <T extends IdentifiableUuid> T getExistingItem(List<T> container, String uuid) {
		T item = getItem(container, uuid);
		if (item == null) {
			throw new FeatureNotSupportedException("Cannot get item with UUID: " + uuid);
		}
		return item;
	}

	/**
	 * Removes only the first matching item, using the same matching as getItem.
	 */
	private static void removeItem(List<? extends IdentifiableUuid> container, String uuid) {
		Iterator<? extends IdentifiableUuid> iterator = container.iterator();
		while (iterator.hasNext()) {
			IdentifiableUuid item = iterator.next();
			if (item.getUuid().equals(uuid) || equalsIgnoreAccessKey(item.getUuid(), uuid)) {
				iterator.remove();
				break;
			}
		}
	}

	/**
	 * Uses the Name tag value when it is non-empty; otherwise the given fallback, usually the AWS
	 * id.
	 */
	private static String getName(List<com.amazonaws.services.ec2.model.Tag> tags, String fallbackName) {
		String nameTagValue = getNameTagValue(tags);
		return StringUtils.isEmpty(nameTagValue) ? fallbackName : nameTagValue;
	}

	/**
	 * Builds names such as "i-1 (web)", or just the id when there is no non-empty Name tag, and
	 * then applies Utils.patchNameOfVm.
	 */
	private static String createName(List<com.amazonaws.services.ec2.model.Tag> tags, String id) {
		String nameTagValue = getNameTagValue(tags);
		String name = id;
		if (!StringUtils.isEmpty(nameTagValue)) {
			name = id + " (" + nameTagValue + ")";
		}
		return Utils.patchNameOfVm(name);
	}

	private static String getNameTagValue(List<com.amazonaws.services.ec2.model.Tag> tags) {
		return getTagValue(tags, "Name");
	}

	/**
	 * Returns the value of the first tag whose key equals tagName exactly, case included, and null
	 * when there is no such tag.
	 */
	private static String getTagValue(List<com.amazonaws.services.ec2.model.Tag> tags, String tagName) {
		String tagValue = null;
		for (com.amazonaws.services.ec2.model.Tag tag : tags) {
			if (tag.getKey().equals(tagName)) {
				tagValue = tag.getValue();
				break;
			}
		}
		return tagValue;
	}

	/**
	 * True when any tag key equals the created tag constant from
	 * AwsTransporterDeploymentConstants; the tag's value is ignored.
	 */
	private static boolean isProductCreated(List<com.amazonaws.services.ec2.model.Tag> tags) {
		for (com.amazonaws.services.ec2.model.Tag tag : tags) {
			if (tag.getKey().equals(AwsTransporterDeploymentConstants.NAKIVO_CREATED_TAG)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Access key, region id and AWS id joined by underscores: AK, us-east-1 and i-1 give
	 * AK_us-east-1_i-1. A null id becomes the text null.
	 */
	public static String toUuid(AwsDiscoveryItem di, String regionId, String id) {
		return di.getAccessKey() + UUID_SEPARATOR + regionId + UUID_SEPARATOR + id;
	}

	/**
	 * Tags relink to the stored region. Because a tag's UUID embeds its value, changing env=prod
	 * to env=dev deletes AK_us-east-1_env:::prod and inserts AK_us-east-1_env:::dev; the update
	 * pass only sees pairs that still exist.
	 */
	private static void compareEc2InstanceTag(AwsDiscoveryContext newContext, AwsDiscoveryContext oldContext,
											  List<Tag> insertTags, List<Tag> deleteTags,
											  List<Tag> updateTags) {
		List<Tag> newTags = newContext.getTags();
		List<Tag> oldTags = oldContext.getTags();
		List<Region> regions = oldContext.getRegions();

		for (Tag newTag : newTags) {
			if (!contains(oldTags, newTag)) {
				Region existingRegion = getItem(regions, newTag.getRegion().getUuid());
				if (existingRegion != null) {
					newTag.setRegion(existingRegion);
				}

				insertTags.add(newTag);
			}
		}

		for (Tag oldTag : oldTags) {
			if (!contains(newTags, oldTag)) {
				deleteTags.add(oldTag);
			}
		}

		for (Tag oldTag : oldTags) {
			if (!contains(insertTags, oldTag) && !contains(deleteTags, oldTag)) {
				Tag newTag = getExistingItem(newTags, oldTag.getUuid());
				oldTag.setUuid(newTag.getUuid())
						.setTagKey(newTag.getTagKey())
						.setTagValue(newTag.getTagValue())
						.setUpdated(newTag.getUpdated());

				updateTags.add(oldTag);
			}
		}
	}

	private static String createTagUuid(AwsDiscoveryItem di, String regionId, TagDescription tagDescription) {
		return createTagUuid(di, regionId, tagDescription.getKey(), tagDescription.getValue());
	}

	private static String createTagUuid(AwsDiscoveryItem di, String regionId,
										com.amazonaws.services.ec2.model.Tag tag) {
		return createTagUuid(di, regionId, tag.getKey(), tag.getValue());
	}

	/**
	 * Key and value joined by ::: inside toUuid: env and prod in us-east-1 give
	 * AK_us-east-1_env:::prod.
	 */
	public static String createTagUuid(AwsDiscoveryItem di, String regionId, String key, String value) {
		return toUuid(di, regionId, key + TAG_NAME_VALUE_SEPARATOR + value);
	}

	/**
	 * Adds up each volume's byte size; an empty list gives 0.
	 */
	private static Long getInstanceSize(List<Volume> volumes) {
		Long instanceSize = 0L;
		for (Volume volume : volumes) {
			instanceSize += volume.getSizeInByte();
		}
		return instanceSize;
	}

	/**
	 * Keeps the supported order and drops unknown names: for a selection of eu-west-1 and xx, only
	 * eu-west-1 is returned when it is supported. The result can be empty.
	 */
	private static List<SupportedRegion> getDiscoveryRegions(TYPE type, List<String> discoveryRegions) {
		List<SupportedRegion> supportedRegions = AwsUtils.getSupportedRegions(type);
		if (CollectionUtils.isNullOrEmpty(discoveryRegions)) {
			return supportedRegions;
		}

		List<SupportedRegion> regions = new ArrayList<>();
		for (SupportedRegion region : supportedRegions) {
			if (discoveryRegions.contains(region.getName())) {
				regions.add(region);
			}
		}

		return regions;
	}

}
