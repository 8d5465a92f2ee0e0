/*
 * Shared Backblaze helpers: an S3 client builder bound to a given endpoint, an endpoint address
 * formatter, and predicates that classify S3 errors and object lock results. Discovery uses the
 * client and predicates to list buckets and to decide which errors are alerted.
 */
package com.company.product.hypervisors.backblaze.discovery.core.util;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectLockConfigurationResult;
import com.company.product.utils.CommonUtils;

public class BackblazeUtils
{
    private static final String S3_OBJECT_LOCK_ENABLED_STATUS = "ENABLED";

    private static final String DOMAIN = "backblazeb2.com";

    private static final int MAX_ERROR_RETRY = 7;

    public static String createEndpointAddress(final String region, final String bucket, final boolean withPrefix)
    {
        return new StringBuilder()
                .append(withPrefix ? "backblaze://" : "")
                .append("s3.")
                .append(region)
                .append(".")
                .append(DOMAIN)
                .append("/")
                .append(bucket)
                .toString();
    }

    /**
     * Uses static credentials, the given endpoint with regionId as signing region, the common user
     * agent prefix and up to MAX_ERROR_RETRY retries per request.
     */
    public static AmazonS3 createS3Client(
            final String accessKey,
            final String secretAccessKey,
            final String endPoint,
            final String regionId)
    {
        final BasicAWSCredentials awsCredentials = new BasicAWSCredentials(accessKey, secretAccessKey);
        final ClientConfiguration clientConfiguration = new ClientConfiguration()
                .withUserAgentPrefix(CommonUtils.createUserAgentString())
                .withMaxErrorRetry(MAX_ERROR_RETRY);

        final AmazonS3ClientBuilder builder = AmazonS3ClientBuilder
                .standard()
                .withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
                .withClientConfiguration(clientConfiguration);

        final AwsClientBuilder.EndpointConfiguration endpointConfiguration = new AwsClientBuilder.EndpointConfiguration(endPoint, regionId);

        return builder.withEndpointConfiguration(endpointConfiguration)
                .build();
    }

    /**
     * Only an S3 service error with HTTP status 403 counts; client-side failures give false.
     */
    public static boolean isInsufficientPermissionsS3Exception(final Throwable t)
    {
        if (!(t instanceof AmazonServiceException))
        {
            return false;
        }

        final int statusCode = ((AmazonServiceException) t).getStatusCode();
        return statusCode == 403;
    }

    /**
     * These two checks match the lowercased exception message, such as the text HttpURLConnection
     * puts in its IOException for a 401 or 403 response, rather than a status field.
     */
    public static boolean isNotAuthorizedException(final Throwable t)
    {
        return t.getMessage().toLowerCase().contains("response code: 401");
    }

    public static boolean isInsufficientPermissionsException(final Throwable t)
    {
        return t.getMessage().toLowerCase().contains("response code: 403");
    }

    /**
     * A null result or null configuration means no lock; the status is compared to "ENABLED"
     * ignoring case.
     */
    public static boolean isObjectLockSupported(final GetObjectLockConfigurationResult objectLockConfigurationResult)
    {
        if (objectLockConfigurationResult == null || objectLockConfigurationResult.getObjectLockConfiguration() == null)
        {
            return false;
        }

        return S3_OBJECT_LOCK_ENABLED_STATUS
                .equalsIgnoreCase(objectLockConfigurationResult.getObjectLockConfiguration().getObjectLockEnabled());
    }

    /**
     * Both the error code and status 404 must match, so other 404 errors are still treated as
     * failures.
     */
    public static boolean isObjectLockConfigurationNotFoundException(final Throwable t)
    {
        return t instanceof AmazonServiceException
                && ((AmazonServiceException) t).getErrorCode().equalsIgnoreCase("ObjectLockConfigurationNotFoundError")
                && ((AmazonServiceException) t).getStatusCode() == 404;
    }
}
