/*
 * Holds static helpers for S3-compatible discovery. They derive a region and a storage address
 * from an endpoint, resolve the endpoint host to an IP, and build an AmazonS3 client. They also
 * sort the exceptions and results of S3 calls into kinds. A null region from the region helper, or
 * a failed protocol check, marks an endpoint as invalid. Each exception predicate matches only on
 * the exact type, error code, HTTP status or message text it tests.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.util;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectLockConfigurationResult;
import com.company.product.hypervisors.s3compatible.constants.S3CompatibleConstants;

import java.net.InetAddress;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.ssl.SSLContexts;
import org.xml.sax.SAXParseException;

public final class S3CompatibleUtils {

    /**
     * Compared ignoring case with the object lock status the bucket reports.
     */
    private static final String S3_OBJECT_LOCK_ENABLED_STATUS = "ENABLED";

    /**
     * Retries the SDK makes on a failed request before the error reaches the caller.
     */
    private static final int MAX_ERROR_RETRY = 7;

    private S3CompatibleUtils() {
    }

    /**
     * Create default region from endpoint
     *
     * @param endpointStr the endpoint
     * @return default region
     */
    public static String getDefaultRegion(String endpointStr) {
        // Matching is by substring of the whole endpoint. For the two known provider domains, the
        // first listed region found in the endpoint wins, and null means none was found. Any other
        // endpoint gets the constant default region.
        if (endpointStr.contains(S3CompatibleConstants.DOMAIN_S3_COMPATIBLE.SEAGATE.getValue())) {
            for (String region : S3CompatibleConstants.SEAGATE_REGIONS) {
                if (endpointStr.contains(region)) {
                    return region;
                }
            }
            return null;
        } else if (endpointStr.contains(S3CompatibleConstants.DOMAIN_S3_COMPATIBLE.SYNOLOGYC2.getValue())) {
            for (String region : S3CompatibleConstants.SYNOLOGYC2_REGIONS) {
                if (endpointStr.contains(region)) {
                    return region;
                }
            }
            return null;
        } else {
            return S3CompatibleConstants.DEFAULT_REGION;
        }
    }

    public static String createEndpointAddress(String region, String endpoint, String bucket) {
        String[] domainArr = endpoint.split("//");
        String domain = domainArr[domainArr.length - 1];
        return "s3://" + domain + "/" + bucket + ";" + region;
    }

    /**
     * Resolves the URL's host through DNS and returns the address as text. Any failure, such as a
     * malformed URL or an unknown host, prints the stack trace and returns an empty string instead
     * of throwing.
     */
    public static String getPublicIp(String endpoint) {
        try {
            URL endpointUrl = new URL(endpoint);
            InetAddress inetAddress = InetAddress.getByName(endpointUrl.getHost());
            return inetAddress.getHostAddress();

        } catch (Exception e) {
            e.printStackTrace();
            return StringUtils.EMPTY;
        }
    }

    /**
     * Builds a client with static credentials, the retry limit above, and the given endpoint and
     * signing region. Path-style access puts the bucket in the request path, so the endpoint host
     * is used unchanged.
     */
    public static AmazonS3 createS3Client(String accessKey, String secretAccessKey, String endPoint, String regionId) {
        BasicAWSCredentials awsCredentials = new BasicAWSCredentials(accessKey, secretAccessKey);

        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.withMaxErrorRetry(MAX_ERROR_RETRY);
        // The program's default TLS context, which trusts the certificates accepted for endpoints. The
        // host name is not checked: the endpoint is checked by its pinned key, and may be an IP address.
        clientConfiguration.getApacheHttpClientConfig().setSslSocketFactory(
                new SSLConnectionSocketFactory(SSLContexts.createSystemDefault(), NoopHostnameVerifier.INSTANCE));

        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(awsCredentials)).withClientConfiguration(clientConfiguration);
        AwsClientBuilder.EndpointConfiguration endpointConfiguration = new AwsClientBuilder.EndpointConfiguration(endPoint, regionId);

        return builder.withEndpointConfiguration(endpointConfiguration).withPathStyleAccessEnabled(true).build();
    }

    public static boolean isForbiddenException(Throwable t) {
        // Matches only an AmazonS3Exception whose error code is "403 Forbidden", ignoring case.
        return t instanceof AmazonS3Exception && ((AmazonS3Exception)t).getErrorCode().equalsIgnoreCase("403 Forbidden");
    }

    public static boolean isInsufficientPermissionsS3Exception(Throwable t) {
        // Relies on the HTTP status alone, so any AmazonServiceException with status 403 matches.
        if (!(t instanceof AmazonServiceException)) {
            return false;
        }
        int statusCode = ((AmazonServiceException)t).getStatusCode();
        return statusCode == 403;
    }

    public static boolean isNotAuthorizedException(Throwable t) {
        // Matches message text on any Throwable; one without a message does not match.
        return StringUtils.containsIgnoreCase(t.getMessage(), "response code: 401");
    }

    public static boolean isInsufficientPermissionsException(Throwable t) {
        // Same text match as the 401 check, for 403, on any Throwable.
        return StringUtils.containsIgnoreCase(t.getMessage(), "response code: 403");
    }

    public static boolean isObjectLockSupported(final GetObjectLockConfigurationResult objectLockConfigurationResult) {
        // A missing result or configuration, or any status other than enabled, means unsupported.
        return objectLockConfigurationResult != null
                && objectLockConfigurationResult.getObjectLockConfiguration() != null
                && S3_OBJECT_LOCK_ENABLED_STATUS.equalsIgnoreCase(
                objectLockConfigurationResult.getObjectLockConfiguration().getObjectLockEnabled());
    }

    public static boolean isObjectLockConfigurationNotFoundException(Throwable t) {
        // Both the error code and status 404 must match, so other 404 errors do not count.
        return t instanceof AmazonServiceException
                && ((AmazonServiceException)t).getErrorCode().equalsIgnoreCase("ObjectLockConfigurationNotFoundError")
                && ((AmazonServiceException)t).getStatusCode() == 404;
    }

    public static boolean isInvalidEndpointException(Throwable t) {
        // An XML parse failure, or a 302 or 404 response, is treated as an invalid endpoint.
        if (t instanceof SAXParseException) {
            return true;
        }
        return t instanceof AmazonServiceException &&
                (((AmazonServiceException)t).getStatusCode() == 302
                        || ((AmazonServiceException)t).getStatusCode() == 404);
    }

    public static boolean isInvalidCertificateException(Throwable t) {
        return t instanceof SdkClientException
                && t.getMessage().toLowerCase().contains("unable to find valid certification");
    }

    public static boolean isValidProtocol(String endpoint) {
        return (endpoint.startsWith("http://") || endpoint.startsWith("https://")) && !endpoint.endsWith("/");
    }

    public static boolean isUnexpectedRegionException(Throwable t, String defaultRegion) {
        // Needs a 400 AuthorizationHeaderMalformed error whose message calls this exact region
        // wrong.
        return t instanceof AmazonS3Exception
                && ((AmazonS3Exception)t).getErrorCode().equalsIgnoreCase("AuthorizationHeaderMalformed")
                && t.getMessage().contains("the region '" + defaultRegion + "' is wrong")
                && ((AmazonS3Exception)t).getStatusCode() == 400;
    }

}
