/*
 * Discovers the Backblaze B2 buckets reachable with a discovery item's key pair and compares a
 * fresh discovery result with a stored one. discover first calls the B2 authorize-account
 * endpoint, because its JSON reply supplies both an optional single-bucket restriction and the S3
 * endpoint. It then checks that endpoint's certificate against the item's pinned key, lists
 * buckets through an S3 client and reports progress to the discovery service. compare sorts
 * buckets into insert, delete and update lists by uuid, where a uuid of the form
 * accessKey_region_name also matches one that differs only in the access key. The certificate
 * helpers produce a hex SHA-256 of either the public key or the whole encoded certificate.
 */
package com.company.product.hypervisors.backblaze.discovery.core.util;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.GetObjectLockConfigurationRequest;
import com.company.product.hypervisors.backblaze.discovery.core.call.CollectBackblazeBucketResponse;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeExpiredCertificateException;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeInsufficientPermissionsException;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.binary.Hex;
import org.joda.time.DateTime;

public class BackblazeDiscoveryUtils
{
    /**
     * Joins access key, region and bucket name in createUuid; equalsIgnoreAccessKey cuts each uuid
     * at the first occurrence of this separator.
     */
    private static final String UUID_SEPARATOR = "_";

    /**
     * Uppercase hex digits, indexed by a 4-bit value in fingerprintToHexString.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    private static final String SHA256 = "SHA-256";
    private static final char FINGER_PRINT_SEP = ':';

    /**
     * The steps must run in this order: the endpoint comes from the account reply, and a rejected
     * certificate must stop discovery before any S3 call is made with the credentials.
     */
    public static BackblazeDiscoveryContext discover(
            final BackblazeDiscoveryItem di,
            final HypervisorDiscoveryService hypervisorDiscoveryService,
            final DateTime timestamp,
            final Alerter alerter)
            throws HypervisorDiscoveryServiceException, BackblazeExpiredCertificateException,
            BackblazeInsufficientPermissionsException
    {
        final String accessKey = di.getAccessKey();
        final String secretAccessKey = di.getSecretAccessKey();

        final BackblazeDiscoveryContext backblazeDiscoveryContext = new BackblazeDiscoveryContext().
                setBuckets(new ArrayList<>());

        // The URL is fixed; the item's access key and secret go out as HTTP Basic credentials.
        final String jsonResult = getBackblazeAccountInfo("https://api.backblazeb2.com/b2api/v2/b2_authorize_account", accessKey, secretAccessKey);

        final JsonElement element = JsonParser.parseString(jsonResult).getAsJsonObject();

        final JsonObject jsonObj = element.getAsJsonObject();

        String limitBucketName = null;

        // A non-null allowed.bucketName makes collectS3Buckets keep only the bucket with exactly
        // that name.
        if (!jsonObj.get("allowed").isJsonNull())
        {
            final JsonObject allowedObj = jsonObj.get("allowed").getAsJsonObject();
            if (!allowedObj.get("bucketName").isJsonNull())
            {
                limitBucketName = allowedObj.get("bucketName").getAsString();
            }
        }

        // Stays empty when the reply has no S3 API URL; the certificate check is then skipped and
        // the empty string is passed on as the S3 endpoint.
        String endPoint = "";

        if (!jsonObj.get("s3ApiUrl").isJsonNull())
        {
            endPoint = jsonObj.get("s3ApiUrl").getAsString();

            final X509Certificate cert = getCertificate(endPoint);
            final String newPinnedKey = getPinnedKey(cert);

            // The pin is a hash of the public key only, so a renewed certificate that keeps the
            // same key pair still matches.
            final boolean isSameCert = di.getPinnedKey().equals(newPinnedKey);

            // A changed server key is either accepted automatically or rejected
            if (!isSameCert && di.getIsAutoAcceptNewCert())
            {
                // With auto-accept on, the new key and the discovery timestamp are written to the
                // item and applyEditChanges is called before buckets are listed.
                di.setPinnedKey(newPinnedKey);
                di.setUpdated(timestamp);
                di.applyEditChanges();
            }
            else if (!isSameCert && !di.getIsAutoAcceptNewCert())
            {
                // With auto-accept off, a key mismatch aborts discovery here.
                throw new BackblazeExpiredCertificateException(di);
            }
        }


        final CollectBackblazeBucketResponse response = BackblazeDiscoveryUtils
                .collectS3Buckets(di, endPoint, limitBucketName, alerter, hypervisorDiscoveryService);

        final List<BackblazeBucket> backblazeBuckets = response.getBuckets();

        backblazeDiscoveryContext.setBuckets(backblazeBuckets);
        // Progress reaches 100 before the accessibility check, so a failed collection still
        // reports full progress before the exception is thrown.
        hypervisorDiscoveryService.setProgress(di, 100);

        // collectS3Buckets catches its own errors and returns them in the response; they are
        // rethrown here as a HypervisorDiscoveryServiceException that wraps the original
        // throwable.
        if (!response.isAccessible())
        {
            final Throwable exception = response.getAccessibilityCheckException();

            throw new HypervisorDiscoveryServiceException(exception);
        }

        return backblazeDiscoveryContext;
    }

    /**
     * Any throwable yields false. A 404 ObjectLockConfigurationNotFoundError, which is what a
     * bucket with no lock configuration returns, is not sent to the alerter; every other error is.
     */
    private static boolean isObjectLockSupported(final AmazonS3 s3Client, final Bucket s3Bucket, final Alerter alerter)
    {
        try
        {
            return BackblazeUtils.isObjectLockSupported(
                    s3Client.getObjectLockConfiguration(new GetObjectLockConfigurationRequest()
                            .withBucketName(s3Bucket.getName())
                    ));
        }

        catch (final Throwable t)
        {
            if (!BackblazeUtils.isObjectLockConfigurationNotFoundException(t))
            {
                alerter.error(t);
            }
            return false;
        }
    }

    /**
     * Of the inputs, only old buckets that land in the update list are modified, and they are
     * modified in place.
     */
    public static BackblazeComparedContext compare(
            final BackblazeDiscoveryContext newContext,
            final BackblazeDiscoveryContext initialContext)
    {
        final List<BackblazeBucket> insertBuckets = new ArrayList<>();
        final List<BackblazeBucket> deleteBuckets = new ArrayList<>();
        final List<BackblazeBucket> updateBuckets = new ArrayList<>();

        compareBuckets(
                newContext,
                initialContext,
                insertBuckets,
                deleteBuckets,
                updateBuckets);

        final BackblazeDiscoveryContext insertModel = new BackblazeDiscoveryContext().setBuckets(insertBuckets);
        final BackblazeDiscoveryContext deleteModel = new BackblazeDiscoveryContext().setBuckets(deleteBuckets);
        final BackblazeDiscoveryContext updateModel = new BackblazeDiscoveryContext().setBuckets(updateBuckets);

        final BackblazeComparedContext comparedContext = new BackblazeComparedContext();

        comparedContext.setInsertContext(insertModel);
        comparedContext.setDeleteContext(deleteModel);
        comparedContext.setUpdateContext(updateModel);

        return comparedContext;
    }

    /**
     * Buckets are matched on their full uuid or on their uuid without the access key. For example,
     * old "K1_r_a" and new "K2_r_a" match each other, so neither one is inserted or deleted.
     * isChangedProperties needs an exact uuid match, so that pair is not put in the update list
     * either.
     */
    private static void compareBuckets(
            final BackblazeDiscoveryContext newContext,
            final BackblazeDiscoveryContext oldContext,
            final List<BackblazeBucket> insertBuckets,
            final List<BackblazeBucket> deleteBuckets,
            final List<BackblazeBucket> updateBuckets)
    {
        final List<BackblazeBucket> newBuckets = newContext.getBuckets();
        final List<BackblazeBucket> oldBuckets = oldContext.getBuckets();

        for (final BackblazeBucket newBucket : newBuckets)
        {
            if (!contains(oldBuckets, newBucket))
            {
                insertBuckets.add(newBucket);
            }
        }

        for (final BackblazeBucket oldBucket : oldBuckets)
        {
            if (!contains(newBuckets, oldBucket))
            {
                deleteBuckets.add(oldBucket);
            }
        }

        // An old bucket never matches the insert list, and the delete list holds only old buckets
        // with no new counterpart. Those checks skip the deleted buckets, and the property check
        // selects exact-uuid matches whose lock flag changed.
        for (final BackblazeBucket oldBucket : oldBuckets)
        {
            if (!contains(insertBuckets, oldBucket) && !contains(deleteBuckets, oldBucket) && isChangedProperties(newBuckets, oldBucket))
            {
                // This lookup cannot throw, because isChangedProperties has just found a bucket
                // with exactly this uuid.
                final BackblazeBucket newBucket = getExistingItem(newBuckets, oldBucket.getUuid());

                // The old object is reused so that its other stored fields survive; only uuid,
                // update time and lock flag are taken from the fresh bucket.
                oldBucket.setUuid(newBucket.getUuid());
                oldBucket.setUpdated(newBucket.getUpdated());
                oldBucket.setSupportObjectLock(newBucket.getSupportObjectLock());
                updateBuckets.add(oldBucket);
            }
        }
    }

    private static boolean contains(final List<? extends IdentifiableUuid> container, final IdentifiableUuid itemToCheck)
    {
        return contains(container, itemToCheck.getUuid());
    }

    /**
     * Returns true on the first exact uuid match or the first match after the first separator; an
     * empty container gives false.
     */
    private static boolean contains(final List<? extends IdentifiableUuid> container, final String uuid)
    {
        for (final IdentifiableUuid item : container)
        {
            if (item.getUuid().equals(uuid) || equalsIgnoreAccessKey(item.getUuid(), uuid))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the object lock flag counts as a change, and only against a bucket with exactly the
     * same uuid; the comparison uses !=.
     */
    private static boolean isChangedProperties(final List<BackblazeBucket> newBucketList, final BackblazeBucket bucketToCheck)
    {
        for (final BackblazeBucket item : newBucketList)
        {
            if (item.getUuid().equals(bucketToCheck.getUuid())
                    && item.getSupportObjectLock() != bucketToCheck.getSupportObjectLock())
            {
                return true;
            }
        }

        return false;
    }

    // Compares the uuids from the first separator on, ignoring the access key prefix
    private static boolean equalsIgnoreAccessKey(final String uuid1, final String uuid2)
    {
        // For example, "K1_us-west-004_photos" and "K2_us-west-004_photos" both reduce to
        // "_us-west-004_photos" and are equal; a uuid without a separator never matches by this
        // rule.
        if (uuid1.contains(UUID_SEPARATOR) && uuid2.contains(UUID_SEPARATOR))
        {
            final String uuidNoAccessKey1 = uuid1.substring(uuid1.indexOf(UUID_SEPARATOR));
            final String uuidNoAccessKey2 = uuid2.substring(uuid2.indexOf(UUID_SEPARATOR));

            return uuidNoAccessKey1.equals(uuidNoAccessKey2);
        }
        return false;
    }

    /**
     * Uses the same matching as contains, returning the first hit in list order, or null if none
     * matches.
     */
    private static <T extends IdentifiableUuid> T getItem(final List<T> container, final String uuid)
    {
        for (final T item : container)
        {
            if (item.getUuid().equals(uuid) || equalsIgnoreAccessKey(item.getUuid(), uuid))
            {
                return item;
            }
        }

        return null;
    }

    /**
     * Turns a missing item into a FeatureNotSupportedException carrying a localized message with
     * the uuid.
     */
    private static <T extends IdentifiableUuid> T getExistingItem(final List<T> container, final String uuid)
    {
        final T item = getItem(container, uuid);

        if (item == null)
        {
            throw new FeatureNotSupportedException(Lang.get("backblaze.services.discovery.item.state.load", uuid));
        }

        return item;
    }

    /**
     * Both added and updated receive the given timestamp; the callers in collectS3Buckets pass the
     * item's updated time rather than the current time.
     */
    private static BackblazeBucket toBackblazeBucket(
            final Bucket s3Bucket,
            final BackblazeDiscoveryItem discoveryItem,
            final String regionId,
            final DateTime timestamp,
            final Boolean supportObjectLock)
    {
        final BackblazeBucket backblazeBucket = new BackblazeBucket()
                .setUuid(createUuid(discoveryItem, regionId, s3Bucket.getName()))
                .setName(s3Bucket.getName())
                .setAdded(timestamp)
                .setUpdated(timestamp)
                .setDiscoveryItem(discoveryItem)
                .setSupportObjectLock(supportObjectLock);
        backblazeBucket.setCondition(Hierarchical.CONDITION.NORMAL);
        return backblazeBucket;
    }

    /**
     * For example, access key "K1", region "us-west-004" and id "photos" give
     * "K1_us-west-004_photos".
     */
    public static String createUuid(final BackblazeDiscoveryItem di, final String regionId, final String id)
    {
        return String.format("%s%s%s%s%s", di.getAccessKey(), UUID_SEPARATOR, regionId, UUID_SEPARATOR, id);
    }

    /**
     * All buckets are listed first. With a limit, the method returns as soon as the named bucket
     * is found, and only that bucket's lock status is queried. If no bucket has that name, the
     * result is an accessible response with an empty list. Any throwable becomes an inaccessible
     * response carrying that throwable and a null list.
     */
    private static CollectBackblazeBucketResponse collectS3Buckets(
            final BackblazeDiscoveryItem di,
            final String endPoint,
            final String limitBucketName,
            final Alerter alerter,
            final HypervisorDiscoveryService hypervisorDiscoveryService)
    {
        try
        {
            final AmazonS3 s3Client = BackblazeUtils
                    .createS3Client(di.getAccessKey(), di.getSecretAccessKey(), endPoint, di.getRegion());

            final List<Bucket> buckets = s3Client.listBuckets();

            final List<BackblazeBucket> backblazeBuckets = new ArrayList<>(limitBucketName != null ? 1 : buckets.size());

            int progress = 0;

            // The loop shares 80 percent of the progress, and discover later sets 100. With
            // integer division, three buckets give 26 each, so progress runs 26, 52, 78; zero
            // buckets leave 80 unused.
            final int progressPerBucket = buckets.size() > 0 ? 80 / buckets.size() : 80;

            for (final Bucket s3Bucket : buckets)
            {
                // With a limit, progress still advances for each bucket that is skipped before the
                // match.
                if (limitBucketName != null)
                {
                    if (s3Bucket.getName().equals(limitBucketName))
                    {
                        final Boolean supportObjectLock = isObjectLockSupported(s3Client, s3Bucket, alerter);
                        backblazeBuckets.add(toBackblazeBucket(
                                s3Bucket, di, di.getRegion(), di.getUpdated(), supportObjectLock));
                        return new CollectBackblazeBucketResponse(true, null, backblazeBuckets);
                    }
                }
                else
                {
                    final Boolean supportObjectLock = isObjectLockSupported(s3Client, s3Bucket, alerter);
                    backblazeBuckets.add(toBackblazeBucket(
                            s3Bucket, di, di.getRegion(), di.getUpdated(), supportObjectLock));
                }

                progress = progress + progressPerBucket;
                hypervisorDiscoveryService.setProgress(di, progress);
            }
            return new CollectBackblazeBucketResponse(true, null, backblazeBuckets);
        }
        catch (final Throwable t)
        {
            // A 403 from S3 gets only a permission warning; any other failure is sent to the
            // alerter and also produces a warning that carries its message.
            if (BackblazeUtils.isInsufficientPermissionsS3Exception(t))
            {
                alerter.l7warn("backblaze.services.discovery.bucket.no.permission", di.getAccessKey());
            }
            else
            {
                alerter.error(t);
                alerter.l7warn("backblaze.services.discovery.bucket.failed", di.getAccessKey(), t.getMessage());
            }
            return new CollectBackblazeBucketResponse(false, t, null);
        }
    }

    /**
     * The header is Base64 of "key:secret", encoded with the platform default charset.
     * HttpURLConnection throws an IOException for an error status, so a rejected key ends up
     * wrapped like any other failure.
     */
    public static String getBackblazeAccountInfo(
            final String endPoint, final String accessKey, final String secretKey)
            throws HypervisorDiscoveryServiceException
    {
        HttpURLConnection connection = null;

        final String authHeaderAccount = "Basic " + Base64.getEncoder().encodeToString((accessKey + ":" + secretKey).getBytes());

        try
        {
            final URL url = new URL(endPoint);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", authHeaderAccount);

            final InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            return inputStreamReader(inputStream);
        }
        catch (final Throwable t)
        {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * connect performs the normal TLS handshake with default trust checks. The first
     * X509Certificate in the peer chain, the server's own certificate, is returned, or null if
     * there is none. A non-HTTPS URL fails on the cast and is wrapped.
     */
    public static X509Certificate getCertificate(final String endPoint) throws HypervisorDiscoveryServiceException
    {
        try
        {
            final URL destinationURL = new URL(endPoint);
            final HttpsURLConnection conn = (HttpsURLConnection) destinationURL.openConnection();
            conn.connect();
            final Certificate[] certs = conn.getServerCertificates();
            for (final Certificate cert : certs)
            {
                if (cert instanceof X509Certificate)
                {
                    return (X509Certificate) cert;
                }
            }
            return null;
        }
        catch (final Throwable t)
        {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Returns the SHA-256 of the encoded public key as 64 lowercase hex characters, the format
     * that discover compares against the item's pinned key.
     */
    public static String getPinnedKey(final X509Certificate cert) throws HypervisorDiscoveryServiceException
    {
        try
        {
            final byte[] publicKey = cert.getPublicKey().getEncoded();
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(publicKey, 0, publicKey.length);
            return Hex.encodeHexString(md.digest());
        }
        catch (final Throwable t)
        {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Hashes the whole encoded certificate rather than just the key; for example, digest bytes
     * 0x0A, 0xFF come out as "0A:FF" in uppercase with colons.
     */
    public static String getFingerprintSha256(final X509Certificate cert) throws CertificateException
    {
        final byte[] fingerPrint = generateFingerprint(cert, SHA256);
        return fingerprintToHexString(fingerPrint);
    }

    /**
     * Reads one character at a time with the platform default charset until end of stream; closing
     * the reader also closes the wrapped stream.
     */
    private static String inputStreamReader(final InputStream inputStream) throws IOException
    {
        final InputStreamReader reader = new InputStreamReader(inputStream);

        final StringBuilder sb = new StringBuilder();
        int c = reader.read();
        while (c != -1)
        {

            sb.append((char) c);
            c = reader.read();
        }
        reader.close();

        return sb.toString();
    }

    /**
     * An unknown algorithm name is rethrown as a CertificateException, so callers handle one
     * checked type.
     */
    private static byte[] generateFingerprint(final X509Certificate cert, final String type) throws CertificateException
    {
        final MessageDigest md;
        try
        {
            md = MessageDigest.getInstance(type);
        }
        catch (final Exception e)
        {
            throw new CertificateException(e);
        }

        final byte[] fingerprint = md.digest(cert.getEncoded());

        return fingerprint;
    }

    /**
     * Each byte takes three characters, and the final colon is cut off by the length minus one.
     * For example, 0xAB gives v = 171, then 171 >>> 4 = 10 for 'A' and 171 & 0x0F = 11 for 'B'.
     */
    private static String fingerprintToHexString(final byte[] fingerprint)
    {
        final char[] hexChars = new char[fingerprint.length * 3];
        for (int j = 0; j < fingerprint.length; j++)
        {
            // Masking maps negative bytes to 0..255; without it, a byte such as -85 would shift to
            // an index far outside the 16-entry table.
            final int v = fingerprint[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = FINGER_PRINT_SEP;
        }
        return new String(hexChars, 0, hexChars.length - 1);
    }

}
