/*
 * Builds S3 clients and endpoint addresses for Wasabi accounts, and sorts SDK exceptions by error
 * code or HTTP status. createAmazonS3 and getServerTime both get their host from
 * createEndpointAddress, so setting the shared overriddenHostname field redirects both. Only the
 * WASABI type is accepted; any other type raises FeatureNotSupportedException. Each exception
 * predicate returns false for anything that is not an AmazonServiceException. getServerTime
 * catches every failure and returns null instead.
 */
package com.company.product.hypervisors.wasabi.discovery.core.util;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectLockConfigurationResult;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.net.HttpUtils;

import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class WasabiUtils {

    private static final String S3_OBJECT_LOCK_ENABLED_STATUS = "ENABLED";
    private static final String RFC1123_DATE_TIME_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
    /**
     * Passed to ClientConfiguration.withMaxErrorRetry, so the SDK retries a retryable failed
     * request up to this many times before it throws.
     */
    private static final int MAX_ERROR_RETRY = 7;
    /**
     * When non-empty, this host replaces the generated one for every type and region. It is
     * volatile so a value set by one thread is seen by others.
     */
    public static volatile String overriddenHostname = null;

    public static List<String> getSupportedRegions() {
        return SupportedRegions.supportedRegionList;
    }

    /**
     * Uses static credentials, a user agent prefix from CommonUtils and the retry limit above. The
     * endpoint is built from the region, while the signing region stays us-east-1.
     */
    public static AmazonS3 createAmazonS3(String accessKey, String secretAccessKey, WasabiDiscoveryItem.TYPE type, String region) {
        BasicAWSCredentials awsCredentials = new BasicAWSCredentials(accessKey, secretAccessKey);

        ClientConfiguration clientConfiguration = new ClientConfiguration()
                .withUserAgentPrefix(CommonUtils.createUserAgentString())
                .withMaxErrorRetry(MAX_ERROR_RETRY);

        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
                .withClientConfiguration(clientConfiguration);
        // A null region falls back to the us-east-1 name, and that name then goes into the
        // generated host unless a hostname override is set.
        if (region == null)
            region = Regions.US_EAST_1.getName();
        switch (type) {
            case WASABI:
                AwsClientBuilder.EndpointConfiguration endpointConfiguration =
                        new AwsClientBuilder.EndpointConfiguration(createEndpointAddress(region, type, false), Regions.US_EAST_1.getName());
                // Path-style access puts the bucket name in the URL path rather than in the host
                // name, which matches the host form that createEndpointAddress produces.
                builder.withEndpointConfiguration(endpointConfiguration).withPathStyleAccessEnabled(true);
                break;
            default:
                throw new FeatureNotSupportedException("unsupported type: " + type);
        }

        return builder.build();
    }

    public static String createEndpointAddress(String regionId, WasabiDiscoveryItem.TYPE type, boolean withPrefix) {
        // The volatile field is read once into a local, so the empty check and the returned
        // address see the same value even if another thread changes the field in between.
        String forcedHostname = overriddenHostname;
        if (StringUtils.isEmpty(forcedHostname)) {
            String domain;
            switch (type) {
                case WASABI:
                    domain = "wasabisys.com";
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported type: " + type);
            }
            return (withPrefix ? "s3://" : "") + "s3." + regionId + "." + domain + "/";
        } else {
            // The override is used as given, so regionId is ignored, and the type is not checked
            // on this path.
            return (withPrefix ? "s3://" : "") + forcedHostname + "/";
        }
    }

    /**
     * Matches the error code against exactly two values, case-sensitively.
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        return t instanceof AmazonServiceException && (
                ((AmazonServiceException) t).getErrorCode().equals("AuthFailure") ||
                        ((AmazonServiceException) t).getErrorCode().equals("InvalidAccessKeyId"));
    }

    /**
     * Compares the error code, not the numeric status, with the literal text, ignoring case.
     */
    public static boolean isWasabiForbiddenException(Throwable t) {
        return t instanceof AmazonS3Exception && (
                ((AmazonS3Exception) t).getErrorCode().equalsIgnoreCase("403 Forbidden"));
    }

    /**
     * Only these two exact codes count, whatever the HTTP status is.
     */
    public static boolean isInsufficientPermissionsException(Throwable t) {
        if (!(t instanceof AmazonServiceException))
            return false;

        String errorCode = ((AmazonServiceException) t).getErrorCode();
        return errorCode.equals("OptInRequired")
                || errorCode.equals("UnauthorizedOperation");
    }

    /**
     * Goes by status alone, so any 403 from any service exception counts, whatever its error code.
     */
    public static boolean isInsufficientPermissionsS3Exception(Throwable t) {
        if (!(t instanceof AmazonServiceException))
            return false;

        int statusCode = ((AmazonServiceException) t).getStatusCode();

        return statusCode == 403;
    }


    /**
     * Returns true if passed Throwable has error Code which means that key pair with the same name already exists.
     */
    public static boolean isKeyPairDuplicatedException(Throwable t) {
        return t instanceof AmazonServiceException
                && ((AmazonServiceException) t).getErrorCode().equals("InvalidKeyPair.Duplicate");
    }

    /**
     * Returns true if specified AMI does not exist.
     */
    public static boolean isAmiNotFoundException(Throwable t) {
        return t instanceof AmazonServiceException
                && ((AmazonServiceException) t).getErrorCode().equals("InvalidAMIID.NotFound");
    }

    public static boolean isInstanceNotFoundException(Throwable t) {
        return t instanceof AmazonServiceException
                && ((AmazonServiceException) t).getErrorCode().equals("InvalidInstanceID.NotFound");
    }

    public static boolean isVolumeNotFoundException(Throwable t) {
        return t instanceof AmazonServiceException && ((AmazonServiceException) t).getErrorCode().equals("InvalidVolume.NotFound");
    }

    public static boolean isObjectLockConfigurationNotFoundException(Throwable t) {
        // Both conditions must hold: the code, compared ignoring case, and an HTTP 404 status.
        return t instanceof AmazonServiceException && ((AmazonServiceException) t).getErrorCode().equalsIgnoreCase("ObjectLockConfigurationNotFoundError") && ((AmazonServiceException) t).getStatusCode() == 404;
    }

    public static boolean isS3ObjectLockSupported(GetObjectLockConfigurationResult objectLockConfigurationResult) {
        // A null result or a null configuration gives false. Otherwise the enabled value is
        // compared ignoring case, so "Enabled" also matches.
        if (objectLockConfigurationResult != null
                && objectLockConfigurationResult.getObjectLockConfiguration() != null)
            return S3_OBJECT_LOCK_ENABLED_STATUS.equalsIgnoreCase(objectLockConfigurationResult.getObjectLockConfiguration().getObjectLockEnabled());
        return false;
    }

    public static DateTime getServerTime(WasabiBucket bucket) {
        try {
            String endpoint = createEndpointAddress(bucket.getRegion().getUuid(), bucket.getDiscoveryItem().getType(), false) + bucket.getName();
            String serverTimeString = HttpUtils.getServerTime("https://" + endpoint);
            // UTC is set because "GMT" in the pattern is a literal and carries no zone. Locale.US
            // makes day and month names parse whatever the JVM default locale is.
            DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(RFC1123_DATE_TIME_FORMAT)
                    .withZoneUTC().withLocale(Locale.US);
            DateTime serverTime = DateTime.parse(serverTimeString, dateTimeFormatter);
            // Shifts the same instant into the JVM default zone for the caller.
            return serverTime.toDateTime(DateTimeZone.getDefault());
        } catch (Exception e) {
            // Any failure, including a parse error or a failed request, is printed and turned into
            // null, so callers must handle a null time.
            e.printStackTrace();
            return null;
        }
    }

}
