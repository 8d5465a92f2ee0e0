/*
 * Wraps the AWS SDK for Java for EC2 and S3 work. It builds credentialed clients, launches and
 * tags instances, and starts images from them. It also looks up fixed per-region Ubuntu and
 * Windows HVM image IDs and instance-type facts, and sorts service exceptions by error code and
 * HTTP status. Each instance operation that takes an AwsAccountInfo builds a fresh EC2 client from
 * its key, secret and region, makes its calls, and shuts the client down in a finally block, so no
 * client outlives one call. S3 clients and endpoint strings are chosen by the discovery item's
 * partition type, and getServerTime joins those pieces to read an S3 server clock.
 */
package com.company.product.hypervisors.aws.discovery.core.util;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.CreateImageRequest;
import com.amazonaws.services.ec2.model.CreateImageResult;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceType;
import com.amazonaws.services.ec2.model.Placement;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.RunInstancesResult;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectLockConfigurationResult;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.NicInfo;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.net.HttpUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AwsUtils {

    /**
     * Tag key written by createOrUpdateNameTag; EC2 shows the value under this key as an
     * instance's display name.
     */
    private static final String NAME_TAG = "Name";
    /**
     * Compared ignoring case with the object-lock-enabled value of a bucket's object lock
     * configuration in isS3ObjectLockSupported.
     */
    private static final String S3_OBJECT_LOCK_ENABLED_STATUS = "ENABLED";
    /**
     * Joda pattern for the HTTP date form: short day name, day, short month name, year, time, then
     * the literal text GMT. Because 'GMT' is quoted it is matched as text only, so the zone has to
     * come from withZoneUTC in getServerTime.
     */
    private static final String RFC1123_DATE_TIME_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

    /**
     * Maps a region name as returned by Regions.getName(), such as "us-east-1", to a Windows HVM
     * image ID. Only getWindowsHvmImageId reads it, and a region not listed here yields null.
     */
    private static final Map<String, String> regionWindowsHvmAmiMap = CollectionUtils.map(
            Regions.US_EAST_1.getName(), "ami-09287c9705b28124a",
            Regions.US_EAST_2.getName(), "ami-0e690250db049a1d7",
            Regions.US_WEST_1.getName(), "ami-02760032ba25df2c1",
            Regions.US_WEST_2.getName(), "ami-0be4f1fb9a6ccb2b4",
            Regions.AF_SOUTH_1.getName(), "ami-0006afd2e9df3f333",
            Regions.AP_EAST_1.getName(), "ami-07658b6195f4d7f50",
            Regions.AP_SOUTH_1.getName(), "ami-05a1d82fe21c5cec2",
            Regions.AP_SOUTH_2.getName(), "ami-0c6c502425435d08e",
            Regions.AP_NORTHEAST_3.getName(), "ami-055873fd05bfa04df",
            Regions.AP_NORTHEAST_2.getName(), "ami-05b8ebfd71beb7ffe",
            Regions.AP_SOUTHEAST_1.getName(), "ami-0eaca48d220f58012",
            Regions.AP_SOUTHEAST_2.getName(), "ami-05fcb9e963d6aa236",
            Regions.AP_SOUTHEAST_3.getName(), "ami-034973bed80e02dc0",
            Regions.AP_SOUTHEAST_4.getName(), "ami-0558087e83e52729e",
            Regions.AP_NORTHEAST_1.getName(), "ami-00a96de80291f788e",
            Regions.CA_CENTRAL_1.getName(), "ami-0421698cfc7761cd4",
            Regions.CA_WEST_1.getName(), "ami-0c7796310a25e068e",
            Regions.EU_CENTRAL_1.getName(), "ami-083716e6885de7f35",
            Regions.EU_CENTRAL_2.getName(), "ami-09b8c80433ba4ed22",
            Regions.EU_WEST_1.getName(), "ami-034efa88ccd2f2490 ",
            Regions.EU_WEST_2.getName(), "ami-0a0a850de13d710ee",
            Regions.EU_SOUTH_1.getName(), "ami-0057959e9f971fc52",
            Regions.EU_SOUTH_2.getName(), "ami-0bdd851fac1bda1de",
            Regions.EU_WEST_3.getName(), "ami-07fc8013f4ef8eac1",
            Regions.EU_NORTH_1.getName(), "ami-0479a012c4200bceb",
            Regions.ME_SOUTH_1.getName(), "ami-01829cb5e9dd70893",
            Regions.ME_CENTRAL_1.getName(), "ami-0efbcee3b53f2f4bd",
            Regions.SA_EAST_1.getName(), "ami-09fbcf76d1bbfce84",
            Regions.US_GOV_EAST_1.getName(), "ami-01bb339e7114dbd83",
            Regions.GovCloud.getName(), "ami-000944ad77ca1adf0",
            Regions.IL_CENTRAL_1.getName(), "ami-05337608aa1c04346"
    );

    /**
     * Ubuntu x86_64 counterpart of the Windows map, keyed by the same region names and read by
     * getUbuntuHvmImageId when the architecture is x86_64.
     */
    private static final Map<String, String> regionUbuntuHvmAmiMap = CollectionUtils.map(
            Regions.US_EAST_1.getName(), "ami-0f69827f9fe460e5f",
            Regions.US_EAST_2.getName(), "ami-0c7b0bacaab9c05f7",
            Regions.US_WEST_1.getName(), "ami-0fcd4bb6ab97c62bb",
            Regions.US_WEST_2.getName(), "ami-0cb1fb3a5088b77e3",
            Regions.AF_SOUTH_1.getName(), "ami-0307514ff95fec670",
            Regions.AP_EAST_1.getName(), "ami-0e9839fa6938574b6",
            Regions.AP_SOUTH_1.getName(), "ami-0707db0494b924c99",
            Regions.AP_SOUTH_2.getName(), "ami-017b2343f3dafb7f3",
            Regions.AP_NORTHEAST_3.getName(), "ami-01b70dbd5c4fa56b7",
            Regions.AP_NORTHEAST_2.getName(), "ami-08fa045e2bdd81d2a",
            Regions.AP_SOUTHEAST_1.getName(), "ami-084461aa75e77562a",
            Regions.AP_SOUTHEAST_2.getName(), "ami-0e9e8b8b5055f8ccc",
            Regions.AP_SOUTHEAST_3.getName(), "ami-0ee21f1d3f51d2809",
            Regions.AP_SOUTHEAST_4.getName(), "ami-0d9e853424664127c",
            Regions.AP_NORTHEAST_1.getName(), "ami-0d38649e16c4b7327",
            Regions.CA_CENTRAL_1.getName(), "ami-0dc0f53ce59cab466",
            Regions.CA_WEST_1.getName(), "ami-0606fa405706f5e80",
            Regions.EU_CENTRAL_1.getName(), "ami-09a895e7b9b8021a8",
            Regions.EU_CENTRAL_2.getName(), "ami-0b0e22be966c654d1",
            Regions.EU_WEST_1.getName(), "ami-06a21e523f4841930",
            Regions.EU_WEST_2.getName(), "ami-0e3bc37a624d22922",
            Regions.EU_SOUTH_1.getName(), "ami-073b9e881d1fcb4b6",
            Regions.EU_SOUTH_2.getName(), "ami-014a1d3e708ea96fd",
            Regions.EU_WEST_3.getName(), "ami-0aa8f483c7ac0610b",
            Regions.EU_NORTH_1.getName(), "ami-02f96ea8353af1a26",
            Regions.ME_SOUTH_1.getName(), "ami-004c2f98f2d2f887c",
            Regions.ME_CENTRAL_1.getName(), "ami-0be485f6812114dbd",
            Regions.SA_EAST_1.getName(), "ami-0bf886d5a9865edd9",
            Regions.US_GOV_EAST_1.getName(), "ami-0d016400a50064f39",
            Regions.GovCloud.getName(), "ami-02b06578d611dc9b8",
            Regions.IL_CENTRAL_1.getName(), "ami-0fa9b81df90bd63e6"
    );

    /**
     * Ubuntu arm64 map covering the same regions as the x86_64 map in a different order, so both
     * architectures resolve for the same region set.
     */
    private static final Map<String, String> regionUbuntuHvmArm64AmiMap = CollectionUtils.map(
            Regions.US_EAST_1.getName(), "ami-0e9fd9e59d5458b81",
            Regions.US_EAST_2.getName(), "ami-0060be69bbcb99b83",
            Regions.US_WEST_1.getName(), "ami-0eb126daa357551d2",
            Regions.US_WEST_2.getName(), "ami-049f306aec3ac5b52",
            Regions.AF_SOUTH_1.getName(), "ami-0a684034f03921853",
            Regions.AP_EAST_1.getName(), "ami-0808a3562b4d437e2",
            Regions.AP_SOUTH_1.getName(), "ami-03852e8843693e4ae",
            Regions.AP_SOUTH_2.getName(), "ami-0f96fd3dc78a86e61",
            Regions.AP_NORTHEAST_3.getName(), "ami-03392ce09ad353e53",
            Regions.AP_NORTHEAST_2.getName(), "ami-0d740efb8f5ca8f5b",
            Regions.AP_SOUTHEAST_1.getName(), "ami-05c102df6249e21b9",
            Regions.AP_SOUTHEAST_2.getName(), "ami-072df7bd17c4b71e1",
            Regions.AP_SOUTHEAST_3.getName(), "ami-0c350ade02ed2c08a",
            Regions.AP_SOUTHEAST_4.getName(), "ami-0531cab0ec7ef1203",
            Regions.AP_NORTHEAST_1.getName(), "ami-0fef6908d3bb3e7ca",
            Regions.CA_CENTRAL_1.getName(), "ami-02181e22f2038778e",
            Regions.CA_WEST_1.getName(), "ami-01bf79d5a20932e07",
            Regions.EU_CENTRAL_1.getName(), "ami-05ffaf1977b66ef9e",
            Regions.EU_CENTRAL_2.getName(), "ami-040464f48ad0f72a3",
            Regions.EU_WEST_1.getName(), "ami-07227f002090b0cbb",
            Regions.EU_WEST_2.getName(), "ami-09e10f3c641dab82a",
            Regions.EU_WEST_3.getName(), "ami-0574e357fc5a887ce",
            Regions.EU_SOUTH_1.getName(), "ami-0e1d4af5405209433",
            Regions.EU_SOUTH_2.getName(), "ami-0cd0071d9d72c7b4d",
            Regions.EU_NORTH_1.getName(), "ami-045ffa404b5bbfcac",
            Regions.ME_CENTRAL_1.getName(), "ami-0328f17322faf0276",
            Regions.ME_SOUTH_1.getName(), "ami-0a64a4a349ddb6175",
            Regions.SA_EAST_1.getName(), "ami-07ebce0670376c2b0",
            Regions.US_GOV_EAST_1.getName(), "ami-061d62f3d9a6f1543",
            Regions.GovCloud.getName(), "ami-0cc2b3ae45ab75efe",
            Regions.IL_CENTRAL_1.getName(), "ami-02bed6373f1e97a79"
    );

    /**
     * Passed to withMaxErrorRetry for both EC2 and S3 clients, so the SDK retries a retryable
     * failed request up to 7 times before the exception reaches the caller.
     */
    private static final int MAX_ERROR_RETRY = 7;

    /**
     * Keeps only the SupportedRegions entries whose type equals the given one and returns them in
     * a new list on each call. A type with no entries, or null, gives an empty list.
     */
    public static List<SupportedRegions.SupportedRegion> getSupportedRegions(AwsDiscoveryItem.TYPE type) {
        return SupportedRegions.supportedRegionList.stream().filter(it -> it.getType().equals(type)).collect(Collectors.toList());
    }

    /**
     * This method generates Amazon EC2 client with specified credentials.
     *
     * @param accessKey       aws access key
     * @param secretAccessKey aws secret access key
     * @param regionId        aws region name
     * @return Amazon EC2 client
     */
    public static AmazonEC2 createAmazonEC2(String accessKey, String secretAccessKey, String regionId) {
        // Static credentials fix the key pair for the client's whole lifetime; a different key
        // needs a new client.
        BasicAWSCredentials awsCredentials = new BasicAWSCredentials(accessKey, secretAccessKey);

        // Prefixes the SDK user agent with the string from CommonUtils and applies the shared
        // retry limit.
        ClientConfiguration clientConfiguration = new ClientConfiguration().withUserAgentPrefix(CommonUtils.createUserAgentString())
                .withMaxErrorRetry(MAX_ERROR_RETRY);

        // The region name, such as "us-east-1", binds the client to that region's EC2 endpoint for
        // every request.
        return AmazonEC2ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
                .withClientConfiguration(clientConfiguration)
                .withRegion(regionId)
                .build();
    }

    /**
     * Builds one S3 client per partition rather than per region. The type picks that partition's
     * default region, and forced global bucket access lets the same client reach buckets in other
     * regions. Any type other than the three handled throws FeatureNotSupportedException before a
     * client is built.
     */
    public static AmazonS3 createAmazonS3(String accessKey, String secretAccessKey, AwsDiscoveryItem.TYPE type) {
        BasicAWSCredentials awsCredentials = new BasicAWSCredentials(accessKey, secretAccessKey);

        ClientConfiguration clientConfiguration = new ClientConfiguration().withUserAgentPrefix(CommonUtils.createUserAgentString())
                .withMaxErrorRetry(MAX_ERROR_RETRY);

        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
                .withClientConfiguration(clientConfiguration);

        switch (type) {
            case NORMAL:
                builder.withRegion(SupportedRegions.DEFAULT_AWS_REGION)
                        .withForceGlobalBucketAccessEnabled(true);
                break;
            case US_GOVCLOUD:
                builder.withRegion(SupportedRegions.DEFAULT_AWS_GOV_CLOUD_REGION)
                        .withForceGlobalBucketAccessEnabled(true);
                break;
            case CHINA_BEIJING:
                builder.withRegion(SupportedRegions.DEFAULT_AWS_CHINA_BEIJING_CLOUD_REGION)
                        .withForceGlobalBucketAccessEnabled(true);
                break;
            default:
                throw new FeatureNotSupportedException("unsupported type: " + type);
        }

        return builder.build();
    }

    public static String createEndpointAddress(String regionId, AwsDiscoveryItem.TYPE type, boolean withPrefix) {
        switch (type) {
            case NORMAL:
            case US_GOVCLOUD:
            case CHINA_BEIJING:
                String domain = "amazonaws.com";
                return (withPrefix ? "s3://" : "") + "s3." + regionId + "." + domain + "/";
            default:
                throw new FeatureNotSupportedException("unsupported type: " + type);
        }
    }

    /**
     * This method generates Amazon EC2 client with specified AwsAccountInfo.
     *
     * @param awsAccountInfo aws information(aws credentials)
     * @return Amazon EC2 client
     */
    public static AmazonEC2 createAmazonEC2(AwsAccountInfo awsAccountInfo) {
        // Delegates with the account's own region, so the client is bound to the region stored in
        // the AwsAccountInfo.
        return createAmazonEC2(awsAccountInfo.getAccessKey(),
                awsAccountInfo.getSecretKey(),
                awsAccountInfo.getRegion());
    }

    /**
     * Looks up one instance by ID and takes the first instance of the first reservation. An empty
     * reservation or instance list makes get(0) throw IndexOutOfBoundsException.
     */
    private static Instance describeInstance(AmazonEC2 ec2, String instanceId) {
        DescribeInstancesRequest describeInstancesRequest = new DescribeInstancesRequest()
                .withInstanceIds(instanceId);
        DescribeInstancesResult describeInstancesResult = ec2.describeInstances(describeInstancesRequest);
        Instance instance = describeInstancesResult.getReservations().get(0).getInstances().get(0);
        return instance;
    }

    /**
     * Launches exactly one instance from the given image, sets its Name tag and returns its
     * instance ID. The subnet, availability zone and security groups all come from the first NIC,
     * and later NICs are not read. Returns null without calling EC2 when the NIC list is empty,
     * and also when the launch reports a count other than one.
     */
    public static String runEc2Instance(AwsAccountInfo awsAccountInfo,
                                        String imageId,
                                        String instanceType,
                                        String instanceName,
                                        List<NicInfo> nicList) {
        if (nicList.isEmpty()) {
            return null;
        }

        NicInfo firstNic = nicList.get(0);
        String subnetId = firstNic.getSubnetId();
        String availabilityZoneId = firstNic.getAvailabilityZoneId();
        List<String> sgList = firstNic.getSecurityGroupIds();

        AmazonEC2 ec2 = createAmazonEC2(awsAccountInfo);
        try {
            // InstanceType.fromValue throws IllegalArgumentException for an empty or unrecognised
            // type string before any request is sent. A null zone leaves placement unset, so the
            // zone follows from the chosen subnet.
            RunInstancesRequest riRequest =
                    new RunInstancesRequest()
                            .withImageId(imageId)
                            .withInstanceType(InstanceType.fromValue(instanceType))
                            .withDisableApiTermination(false)
                            .withClientToken(null)
                            .withSubnetId(subnetId)
                            .withPlacement((availabilityZoneId == null) ? null : new Placement(availabilityZoneId))
                            .withSecurityGroupIds(sgList)
                            .withMinCount(1)
                            .withMaxCount(1);

            RunInstancesResult runInstancesResult = ec2.runInstances(riRequest);
            // Min and max count of 1 limit the launch to a single instance; the size check guards
            // the get(0) below.
            if (runInstancesResult.getReservation().getInstances().size() != 1) {
                return null;
            }

            String instanceId = runInstancesResult.getReservation().getInstances().get(0).getInstanceId();
            // Tagging needs the new instance ID, so it runs after the launch on the same client.
            // If tagging throws, the instance has already been launched and its ID is not
            // returned.
            createOrUpdateNameTag(ec2, instanceId, instanceName);

            return instanceId;
        } finally {
            // Shutdown in finally releases the per-call client on both return paths and when an
            // exception propagates.
            ec2.shutdown();
        }
    }

    /**
     * Opens a client for the account's region only to write the Name tag. CreateTags replaces the
     * value of an existing tag with the same key, so this both sets and renames.
     */
    public static void updateNameTag(AwsAccountInfo awsAccountInfo, String instanceId, String instanceName) {
        AmazonEC2 ec2 = createAmazonEC2(awsAccountInfo);
        try {
            createOrUpdateNameTag(ec2, instanceId, instanceName);
        } finally {
            ec2.shutdown();
        }
    }

    public static String getInstanceType(AwsAccountInfo awsAccountInfo, String instanceId) {
        AmazonEC2 ec2 = createAmazonEC2(awsAccountInfo);
        try {
            // Returns the type string as EC2 reports it, for example "t3.micro".
            return describeInstance(ec2, instanceId).getInstanceType();
        } finally {
            ec2.shutdown();
        }
    }

    /**
     * Asks EC2 to create an image of the instance and returns the new image ID as soon as the
     * request is accepted. Nothing here waits for the image to become available.
     */
    public static String createImage(AwsAccountInfo awsAccountInfo, String instanceId) {
        AmazonEC2 ec2 = createAmazonEC2(awsAccountInfo);
        // A random UUID keeps image names distinct across calls, since EC2 requires image names to
        // be unique within an account and region.
        String imageName = UUID.randomUUID().toString();

        CreateImageRequest createImageRequest = new CreateImageRequest(instanceId, imageName)
                .withDescription("Aws emulator did it");
        try {
            CreateImageResult createImageResult = ec2.createImage(createImageRequest);
            return createImageResult.getImageId();
        } finally {
            ec2.shutdown();
        }
    }

    /**
     * Checks the family prefix before the first dot against the AwsConstants prefix lists. For
     * example, "m5.large" with "paravirtual" checks "m5" against the HVM-only prefixes. A Windows
     * platform, a null virtualization type, or any value other than "hvm" and "paravirtual" counts
     * as supported.
     */
    public static boolean isInstanceTypeSupported(String instanceType,
                                                  boolean isWindowsPlatform,
                                                  String virtualizationType) {
        // For a type string with no dot, indexOf returns -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException. The prefix is computed before the platform check, so
        // this also happens on the Windows path.
        String instanceTypePrefix = instanceType.substring(0, instanceType.indexOf("."));
        boolean supported = true;

        if (!isWindowsPlatform && virtualizationType != null) {
            // HVM images are rejected on families listed as paravirtual-only.
            if (virtualizationType.equals("hvm")) {
                if (AwsConstants.PV_ONLY_INSTANCE_TYPE_PREFIXES.contains(instanceTypePrefix)) {
                    supported = false;
                }
            } else if (virtualizationType.equals("paravirtual")) {
                // Paravirtual images are rejected on families listed as HVM-only.
                if (AwsConstants.HVM_ONLY_INSTANCE_TYPE_PREFIXES.contains(instanceTypePrefix)) {
                    supported = false;
                }
            }
        }

        return supported;
    }

    /**
     * A region missing from the chosen map yields null rather than an exception. An architecture
     * other than x86_64 and arm64 throws FeatureNotSupportedException.
     */
    public static String getUbuntuHvmImageId(String regionId, AwsConstants.ARCHITECTURE architecture) {
        switch (architecture) {
            case x86_64:
                return regionUbuntuHvmAmiMap.get(regionId);
            case arm64:
                return regionUbuntuHvmArm64AmiMap.get(regionId);
            default:
                throw new FeatureNotSupportedException("not supported architecture: " + architecture);
        }
    }

    /**
     * Takes no architecture because there is a single Windows map; an unknown region gives null.
     */
    public static String getWindowsHvmImageId(String regionId) {
        return regionWindowsHvmAmiMap.get(regionId);
    }

    /**
     * Writes one Name tag on the given resource ID using the caller's client; the caller keeps
     * ownership of the client and its shutdown.
     */
    private static void createOrUpdateNameTag(AmazonEC2 ec2, String instanceId, String instanceName) {
        CreateTagsRequest createTagsRequest = new CreateTagsRequest();
        createTagsRequest.withResources(instanceId).withTags(new Tag(NAME_TAG, instanceName));
        ec2.createTags(createTagsRequest);
    }

    // below are various error parsers ...

    public static boolean isNotAuthorizedException(Throwable t) {
        // Treats the error codes AuthFailure and InvalidAccessKeyId as credential failures. The
        // instanceof test short-circuits, so the casts run only on AWS service exceptions.
        return
                (t instanceof AmazonServiceException) &&
                        (((AmazonServiceException) t).getErrorCode().equals("AuthFailure") ||
                                ((AmazonServiceException) t).getErrorCode().equals("InvalidAccessKeyId"));
    }

    /**
     * Applies only to S3 exceptions and compares the whole error code with "403 Forbidden",
     * ignoring case. An S3 error with status 403 but another code does not match here, unlike
     * isInsufficientPermissionsS3Exception.
     */
    public static boolean isForbiddenException(Throwable t) {
        return
                (t instanceof AmazonS3Exception) &&
                        ((AmazonS3Exception) t).getErrorCode().equalsIgnoreCase("403 Forbidden");
    }

    /**
     * Any of OptInRequired, UnauthorizedOperation or AccessDenied counts, compared
     * case-sensitively.
     */
    public static boolean isInsufficientPermissionsException(Throwable t) {
        if (!(t instanceof AmazonServiceException)) {
            return false;
        }

        String errorCode = ((AmazonServiceException) t).getErrorCode();
        return errorCode.equals("OptInRequired") ||
                errorCode.equals("UnauthorizedOperation") ||
                errorCode.equals("AccessDenied");
    }

    /**
     * Goes by HTTP status alone: any AmazonServiceException, S3 or not, with status 403 matches
     * whatever its error code.
     */
    public static boolean isInsufficientPermissionsS3Exception(Throwable t) {
        if (!(t instanceof AmazonServiceException)) {
            return false;
        }

        int statusCode = ((AmazonServiceException) t).getStatusCode();
        return statusCode == 403;
    }

    /**
     * Exact, case-sensitive match on EC2's duplicate key pair error code.
     */
    public static boolean isKeyPairDuplicatedException(Throwable t) {
        return
                (t instanceof AmazonServiceException) &&
                        ((AmazonServiceException) t).getErrorCode().equals("InvalidKeyPair.Duplicate");

    }

    /**
     * This and the next four predicates each match one exact, case-sensitive not-found code, for
     * an image, instance, volume, security group or subnet respectively.
     */
    public static boolean isAmiNotFoundException(Throwable t) {
        return
                (t instanceof AmazonServiceException) &&
                        ((AmazonServiceException) t).getErrorCode().equals("InvalidAMIID.NotFound");
    }

    public static boolean isInstanceNotFoundException(Throwable t) {
        return
                (t instanceof AmazonServiceException) &&
                        ((AmazonServiceException) t).getErrorCode().equals("InvalidInstanceID.NotFound");
    }

    public static boolean isVolumeNotFoundException(Throwable t) {
        return
                (t instanceof AmazonServiceException) &&
                        ((AmazonServiceException) t).getErrorCode().equals("InvalidVolume.NotFound");
    }

    public static boolean isSecurityGroupNotFoundException(Throwable t) {
        return
                (t instanceof AmazonServiceException) &&
                        ((AmazonServiceException) t).getErrorCode().equals("InvalidSecurityGroupID.NotFound");
    }

    public static boolean isSubnetNotFoundException(Throwable t) {
        return
                (t instanceof AmazonServiceException) &&
                        ((AmazonServiceException) t).getErrorCode().equals("InvalidSubnetID.NotFound");
    }

    /**
     * This and the next predicate both need the generic "Unsupported" code and differ only by a
     * message substring. A message containing both "EBS-optimized" and "configuration" satisfies
     * both.
     */
    public static boolean isEbsOptimizedNotSupportedException(Throwable t) {
        return (t instanceof AmazonServiceException) &&
                ((AmazonServiceException) t).getErrorCode().equals("Unsupported") &&
                ((AmazonServiceException) t).getErrorMessage().contains("EBS-optimized");
    }

    public static boolean isConfigurationNotSupportedException(Throwable t) {
        return (t instanceof AmazonServiceException) &&
                ((AmazonServiceException) t).getErrorCode().equals("Unsupported") &&
                ((AmazonServiceException) t).getErrorMessage().contains("configuration");
    }

    /**
     * Needs the code, compared ignoring case, together with HTTP status 404; the same code with
     * any other status does not match.
     */
    public static boolean isObjectLockConfigurationNotFoundException(Throwable t)
    {
        return (t instanceof AmazonServiceException) &&
            ((AmazonServiceException) t).getErrorCode().equalsIgnoreCase("ObjectLockConfigurationNotFoundError") &&
            ((AmazonServiceException) t).getStatusCode() == 404;
    }
    /**
     * "hvm".equals tolerates null, so null or any value other than "hvm" yields "t1.micro".
     */
    public static String getDefaultInstanceType(String virtualizationType) {
        if ("hvm".equals(virtualizationType)) {
            return "t3.micro";
        } else {
            return "t1.micro";
        }
    }

    /**
     * Reads the "memory" entry of the type's row in INSTANCE_TYPE_INFORMATION. An unknown type and
     * a row without that key both return 0, so 0 also stands for no data.
     */
    public static Integer getInstanceMemorySize(String ec2InstanceType) {
        if (!AwsConstants.INSTANCE_TYPE_INFORMATION.containsKey(ec2InstanceType)) {
            return 0;
        }
        Integer memorySize = AwsConstants.INSTANCE_TYPE_INFORMATION.get(ec2InstanceType).get("memory");
        return memorySize != null ? memorySize : 0;
    }

    /**
     * Same lookup for the "cpu" entry, returning 0 for an unknown type or a missing key.
     */
    public static Integer getInstanceCpuCoreCount(String ec2InstanceType) {
        if (!AwsConstants.INSTANCE_TYPE_INFORMATION.containsKey(ec2InstanceType)) {
            return 0;
        }
        Integer cpuCoreCount = AwsConstants.INSTANCE_TYPE_INFORMATION.get(ec2InstanceType).get("cpu");
        return cpuCoreCount != null ? cpuCoreCount : 0;
    }

    /**
     * Same lookup for the "nic" entry, returning 0 for an unknown type or a missing key.
     */
    public static Integer getInstanceMaximumNetworkInterfaces(String ec2InstanceType) {
        if (!AwsConstants.INSTANCE_TYPE_INFORMATION.containsKey(ec2InstanceType)) {
            return 0;
        }
        Integer maximumNetworkInterfaces = AwsConstants.INSTANCE_TYPE_INFORMATION.get(ec2InstanceType).get("nic");
        return maximumNetworkInterfaces != null ? maximumNetworkInterfaces : 0;
    }

    /**
     * Matches the full type name, such as "m5.large", and not the family prefix, so each size must
     * appear in NITRO_BASED_INSTANCE_TYPES to match.
     */
    public static boolean shouldUseNvmeDriveNames(String ec2InstanceType) {
        return AwsConstants.NITRO_BASED_INSTANCE_TYPES.contains(ec2InstanceType);
    }

    /**
     * A null result, or one without a configuration, gives false. Otherwise the enabled value must
     * equal "ENABLED", ignoring case.
     */
    public static boolean isS3ObjectLockSupported(GetObjectLockConfigurationResult objectLockConfigurationResult) {
        if (objectLockConfigurationResult != null && objectLockConfigurationResult.getObjectLockConfiguration() != null) {
            return S3_OBJECT_LOCK_ENABLED_STATUS.equalsIgnoreCase(objectLockConfigurationResult.getObjectLockConfiguration().getObjectLockEnabled());
        } else {
            return false;
        }
    }

    public static DateTime getServerTime(Bucket bucket)
    {
        try
        {
            // The region's getUuid value fills the regionId slot of createEndpointAddress, so it
            // has to hold a region name of the form S3 hosts use.
            String endpoint = createEndpointAddress(bucket.getRegion().getUuid(),
                bucket.getDiscoveryItem().getType(), false) + bucket.getName();
            String serverTimeString = HttpUtils.getServerTime("https://" + endpoint);
            // Locale.US lets English day and month names parse under any default locale, and
            // withZoneUTC supplies the zone that the quoted 'GMT' does not.
            DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(RFC1123_DATE_TIME_FORMAT).withZoneUTC().
                withLocale(Locale.US);
            DateTime serverTime = DateTime.parse(serverTimeString, dateTimeFormatter);

            // Keeps the same instant and only changes the zone to the JVM default.
            return serverTime.toDateTime(DateTimeZone.getDefault());
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * All four must hold: an S3 exception, the code UnauthorizedAccess ignoring case, status 401,
     * and "Timestamp" in the message, matched case-sensitively.
     */
    public static boolean isIncorrectTimestampException(Throwable t)
    {
        return
            (t instanceof AmazonS3Exception) &&
                ((AmazonS3Exception) t).getErrorCode().equalsIgnoreCase("UnauthorizedAccess") &&
                (((AmazonS3Exception) t).getStatusCode() == 401) &&
                ((AmazonS3Exception) t).getErrorMessage().contains("Timestamp");
    }
}
