/*
 * Builds a fresh picture of a Wasabi account's regions and buckets and diffs it against a stored
 * picture. discover lists all buckets once with a client bound to no region, groups them by the
 * location each bucket reports, then walks the selected supported regions, creating a WasabiRegion
 * for each and a WasabiBucket for every bucket located there, while reporting progress. compare
 * then splits a new and a stored WasabiDiscoveryContext into insert, delete and update sets,
 * matching entities by uuid, where bucket uuids come from createUuid and can match across access
 * keys. All methods are static and keep no state between calls.
 */
package com.company.product.hypervisors.wasabi.discovery.core.util;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.GetObjectLockConfigurationRequest;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.hypervisors.wasabi.discovery.core.util.call.CollectWasabiEntitiesResponse;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class DiscoveryUtils {

    /**
     * Joins access key, region id and bucket name in bucket uuids; equalsIgnoreAccessKey splits on
     * its first occurrence.
     */
    private static final String UUID_SEPARATOR = "_";

    public static WasabiDiscoveryContext discover(WasabiDiscoveryItem di,
                                                  List<String> discoveryRegions,
                                                  HypervisorDiscoveryService hypervisorDiscoveryService,
                                                  DateTime timestamp,
                                                  Alerter alerter)
            throws HypervisorDiscoveryServiceException {
        // Replaces the caller's list with the effective regions, in the order of the supported
        // list.
        discoveryRegions = getDiscoveryRegions(discoveryRegions);
        String accessKey = di.getAccessKey();
        String secretAccessKey = di.getSecretAccessKey();
        int progress = 0;
        // The list must be non-empty, or this division throws ArithmeticException. Regions share
        // 80 points by integer division: 3 regions get 26 each and progress ends at 78, while 4
        // regions get 20 each and reach exactly 80.
        int progressPerRegion = 80 / discoveryRegions.size();
        WasabiDiscoveryContext wasabiDiscoveryContext = new WasabiDiscoveryContext()
                .setRegions(new ArrayList<>())
                .setBuckets(new ArrayList<>());

        Throwable firstRegionAccessibilityCheckException = null;
        boolean hasAccessibleEc2Region = false;

        // One listing for the whole account runs before the region loop; its result decides which
        // regions get buckets and whether discovery fails at the end.
        CollectWasabiEntitiesResponse collectWasabiEntitiesResponse = collectS3Buckets(accessKey, secretAccessKey,
                alerter, di.getType());
        boolean isS3Accessible = false;

        Throwable s3AccessibilityCheckException = null;
        Map<String, List<Bucket>> bucketsByRegion = null;
        // Without a response the defaults leave S3 counted as inaccessible and no buckets grouped.
        if (collectWasabiEntitiesResponse != null) {
            isS3Accessible = collectWasabiEntitiesResponse.isAccessible();
            s3AccessibilityCheckException = collectWasabiEntitiesResponse.getAccessibilityCheckException();
            bucketsByRegion = collectWasabiEntitiesResponse.getBucketsByRegion();
        }
        for (String supportedRegion : discoveryRegions) {
            alerter.l7info(
                    Options.prefixedBy(di),
                    "wasabi.services.discovery.region.starting",
                    supportedRegion);

            // A region entity is created for every selected region, whether or not it holds
            // buckets; its uuid is the plain region id, with no access-key prefix.
            WasabiRegion region = new WasabiRegion();
            region.
                    setUuid(supportedRegion).
                    setName(resolveRegionName(supportedRegion, di.getType())).
                    setDiscoveryItem(di).
                    setAdded(timestamp).
                    setUpdated(timestamp).
                    setCondition(Hierarchical.CONDITION.NORMAL);
            wasabiDiscoveryContext.getRegions().add(region);

            // A client bound to this region is created only when the grouped listing has buckets
            // located here; it is then used for their object-lock lookups.
            if ((bucketsByRegion != null) && (bucketsByRegion.containsKey(supportedRegion))) {
                AmazonS3 s3Client = WasabiUtils.createAmazonS3(accessKey, secretAccessKey,
                        di.getType(), supportedRegion);
                collectWasabiEntities(timestamp, alerter,
                        wasabiDiscoveryContext.getBuckets(),
                        bucketsByRegion.get(supportedRegion),
                        region, s3Client);
            }
            progress += progressPerRegion;
            // Progress is reported after each region, including regions without buckets.
            hypervisorDiscoveryService.setProgress(di, progress);
        }
        // When the account-wide listing failed, the regions built above are dropped and discovery
        // fails, carrying the first non-null recorded exception.
        if (!hasAccessibleEc2Region && !isS3Accessible) {
            Throwable exception = ObjectUtils.firstNonNull(
                    firstRegionAccessibilityCheckException, s3AccessibilityCheckException);
            throw new HypervisorDiscoveryServiceException(exception);
        }
        return wasabiDiscoveryContext;
    }


    private static String resolveRegionName(String regionId, WasabiDiscoveryItem.TYPE type) {
        // Only the WASABI type is accepted; the display name comes from the localization key
        // wasabi.region plus the id, so us-east-1 looks up wasabi.region.us-east-1.
        if (type != WasabiDiscoveryItem.TYPE.WASABI) {
            throw new FeatureNotSupportedException("unsupported type: " + type);
        }
        return Lang.get("wasabi.region." + regionId);
    }

    private static void collectWasabiEntities(DateTime timestamp,
                                              Alerter alerter,
                                              List<WasabiBucket> resultList,
                                              List<Bucket> buckets,
                                              WasabiRegion region,
                                              AmazonS3 s3Client) {
        String regionId = region.getUuid();
        alerter.l7info("wasabi.services.discovery.bucket.starting", regionId);

        // One try covers the whole loop: an exception stops the remaining buckets of this region,
        // keeps those already added to resultList and is only logged, so the other regions are
        // still processed.
        try {
            for (Bucket s3Bucket : buckets) {
                // False both when the bucket has no object-lock configuration and when the lookup
                // failed; the helper returns a primitive, so this is never null.
                Boolean supportObjectLock = isS3ObjectLockSupported(s3Client, s3Bucket, alerter);
                alerter.l7info("wasabi.services.discovery.bucket.found", s3Bucket.getName(),
                        region.getUuid(), supportObjectLock,
                        s3Bucket.toString());

                WasabiBucket bucket = new WasabiBucket();
                // Timestamps come from the caller, so every entity of one run carries the same
                // added and updated value.
                bucket.
                        setUuid(createUuid(region.getDiscoveryItem(), regionId, s3Bucket.getName())).
                        setName(s3Bucket.getName()).
                        setRegion(region).
                        setAdded(timestamp).
                        setUpdated(timestamp).
                        setSupportObjectLock(supportObjectLock).
                        setCondition(Hierarchical.CONDITION.NORMAL);
                resultList.add(bucket);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }

        alerter.l7info("wasabi.services.discovery.bucket.finished");
    }


    private static CollectWasabiEntitiesResponse collectS3Buckets(String accessKey, String secretAccessKey,
                                                                  Alerter alerter, WasabiDiscoveryItem.TYPE type) {
        // A null region gives a client tied to no region, used only to list the buckets and ask
        // each one for its location.
        AmazonS3 s3Client = WasabiUtils.createAmazonS3(accessKey, secretAccessKey, type, null);
        List<Bucket> s3Buckets;
        try {
            alerter.l7info("wasabi.services.discovery.buckets.starting");
            s3Buckets = s3Client.listBuckets();
        } catch (Throwable t) {
            if (WasabiUtils.isInsufficientPermissionsS3Exception(t))
                alerter.l7warn("wasabi.services.discovery.bucket.no.permission", accessKey);
            else {
                alerter.error(t);
                alerter.l7warn("wasabi.services.discovery.bucket.failed", accessKey, t.getMessage());
            }
            // A listing failure ends collection: the response marks S3 inaccessible, keeps the
            // exception for discover to rethrow and has no bucket map. Missing permissions only
            // warn; other errors are also logged as errors.
            return new CollectWasabiEntitiesResponse(false, t, null);
        }
        Map<String, List<Bucket>> bucketsByRegion = new HashMap<>();
        for (Bucket s3Bucket : s3Buckets) {
            try {
                alerter.l7info("wasabi.services.discovery.bucket.detail", s3Bucket.getName());
                String s3BucketRegion = s3Client.getBucketLocation(s3Bucket.getName());
                //getBucketLocation returns US instead of us-east-1
                if ("US".equals(s3BucketRegion)) {
                    s3BucketRegion = "us-east-1";
                }
                // Buckets are grouped under their location; the contains check keeps a bucket from
                // being added twice to one region's list.
                List<Bucket> buckets = bucketsByRegion.computeIfAbsent(s3BucketRegion, k -> new ArrayList<>());
                if (!buckets.contains(s3Bucket)) {
                    buckets.add(s3Bucket);
                }
            } catch (Throwable t) {
                // A bucket whose location cannot be read is skipped with a warning; forbidden
                // errors are not logged as errors.
                if (!WasabiUtils.isWasabiForbiddenException(t)) {
                    alerter.error(t);
                }
                alerter.l7warn("wasabi.services.discovery.bucket.does.not.exist", s3Bucket.getName(), t.getMessage());
            }
        }
        // Reaching here means the listing worked, so S3 counts as accessible even if every
        // location lookup failed and the map is empty.
        return new CollectWasabiEntitiesResponse(true, null, bucketsByRegion);
    }


    private static boolean isS3ObjectLockSupported(AmazonS3 s3Client, Bucket s3Bucket, Alerter alerter) {
        try {
            // The configuration response is judged by WasabiUtils; any failure yields false, and
            // only a not-found configuration skips the error log.
            return WasabiUtils.isS3ObjectLockSupported(s3Client.getObjectLockConfiguration(
                    new GetObjectLockConfigurationRequest().withBucketName(s3Bucket.getName())));
        } catch (Throwable t) {
            if (!WasabiUtils.isObjectLockConfigurationNotFoundException(t)) {
                alerter.error(t);
            }
            return false;
        }
    }


    /**
     * Returns three contexts, each with region and bucket lists. Regions are compared before
     * buckets, and entities match by exact uuid or by uuid without the access-key prefix. Items in
     * the update lists are the stored entities, changed in place from their new counterparts, so
     * their identity is kept.
     */
    public static WasabiComparedContext compare(WasabiDiscoveryContext newContext,
                                                WasabiDiscoveryContext initialContext) {
        List<WasabiRegion> insertRegions = new ArrayList<>();
        List<WasabiBucket> insertBuckets = new ArrayList<>();

        List<WasabiRegion> deleteRegions = new ArrayList<>();
        List<WasabiBucket> deleteBuckets = new ArrayList<>();

        List<WasabiRegion> updateRegions = new ArrayList<>();
        List<WasabiBucket> updateBuckets = new ArrayList<>();

        compareRegions(newContext, initialContext,
                insertRegions,
                deleteRegions,
                updateRegions);

        compareBuckets(newContext, initialContext,
                insertBuckets,
                deleteBuckets,
                updateBuckets);

        WasabiDiscoveryContext insertModel = new WasabiDiscoveryContext().
                setRegions(insertRegions).
                setBuckets(insertBuckets);

        WasabiDiscoveryContext deleteModel = new WasabiDiscoveryContext().
                setRegions(deleteRegions).
                setBuckets(deleteBuckets);

        WasabiDiscoveryContext updateModel = new WasabiDiscoveryContext().
                setRegions(updateRegions).
                setBuckets(updateBuckets);

        return new WasabiComparedContext().
                setInsertContext(insertModel).
                setDeleteContext(deleteModel).
                setUpdateContext(updateModel);
    }

    private static void compareRegions(WasabiDiscoveryContext newContext,
                                       WasabiDiscoveryContext oldContext,
                                       List<WasabiRegion> insertRegions,
                                       List<WasabiRegion> deleteRegions,
                                       List<WasabiRegion> updateRegions) {
        List<WasabiRegion> newRegions = newContext.getRegions();
        List<WasabiRegion> oldRegions = oldContext.getRegions();
        for (WasabiRegion newRegion : newRegions) {
            if (!contains(oldRegions, newRegion)) {
                insertRegions.add(newRegion);
            }
        }
        for (WasabiRegion oldRegion : oldRegions) {
            if (!contains(newRegions, oldRegion)) {
                deleteRegions.add(oldRegion);
            }
        }
        // Each stored region that is not deleted has a match among the new ones, so
        // getExistingItem finds it; uuid, updated time and condition are copied from that match.
        for (WasabiRegion oldRegion : oldRegions) {
            if (!contains(insertRegions, oldRegion) && !contains(deleteRegions, oldRegion)) {
                WasabiRegion newRegion = getExistingItem(newRegions, oldRegion.getUuid());
                oldRegion.setUuid(newRegion.getUuid()).
                        setUpdated(newRegion.getUpdated()).
                        setCondition(newRegion.getCondition());
                updateRegions.add(oldRegion);
            }
        }
    }

    private static void compareBuckets(WasabiDiscoveryContext newContext,
                                       WasabiDiscoveryContext oldContext,
                                       List<WasabiBucket> insertBuckets,
                                       List<WasabiBucket> deleteBuckets,
                                       List<WasabiBucket> updateBuckets) {

        List<WasabiBucket> newBuckets = newContext.getBuckets();
        List<WasabiBucket> oldBuckets = oldContext.getBuckets();
        List<WasabiRegion> regions = oldContext.getRegions();
        for (WasabiBucket newBucket : newBuckets) {
            if (!contains(oldBuckets, newBucket)) {
                // A new bucket is pointed at the stored region with the same uuid when one exists,
                // so it is inserted against the stored region rather than the freshly built one;
                // otherwise it keeps its own region.
                WasabiRegion existingRegion = getItem(regions, newBucket.getRegion().getUuid());
                if (existingRegion != null) {
                    newBucket.setRegion(existingRegion);
                }
                insertBuckets.add(newBucket);
            }
        }
        for (WasabiBucket oldBucket : oldBuckets) {
            if (!contains(newBuckets, oldBucket)) {
                deleteBuckets.add(oldBucket);
            }
        }
        for (WasabiBucket oldBucket : oldBuckets) {
            if (!contains(insertBuckets, oldBucket) && !contains(deleteBuckets, oldBucket)) {
                // The copy takes the new uuid, so a stored bucket matched only under another
                // access key is re-keyed, e.g. AK1_us-east-1_logs becomes AK2_us-east-1_logs;
                // updated time and object-lock flag are refreshed, the condition is not.
                WasabiBucket newBucket = getExistingItem(newBuckets, oldBucket.getUuid());
                oldBucket.setUuid(newBucket.getUuid()).
                        setUpdated(newBucket.getUpdated()).setSupportObjectLock(newBucket.getSupportObjectLock());
                updateBuckets.add(oldBucket);
            }
        }
    }

    private static boolean contains(List<? extends IdentifiableUuid> container, IdentifiableUuid itemToCheck) {
        return contains(container, itemToCheck.getUuid());
    }

    /**
     * Linear scan; a match is either an exact uuid or equal uuids once the access-key prefix is
     * removed.
     */
    private static boolean contains(List<? extends IdentifiableUuid> container, String uuid) {
        for (IdentifiableUuid item : container) {
            if (item.getUuid().equals(uuid)
                    || equalsIgnoreAccessKey(item.getUuid(), uuid)) {
                return true;
            }
        }
        return false;
    }


    // compares the uuids from the first separator on, leaving out the access key prefix
    private static boolean equalsIgnoreAccessKey(String uuid1, String uuid2) {
        // Both uuids need the separator; each tail starts at its first one, so AK1_us-east-1_logs
        // and AK2_us-east-1_logs both give _us-east-1_logs and match, while region ids without the
        // separator only match exactly.
        if (uuid1.contains(UUID_SEPARATOR) && uuid2.contains(UUID_SEPARATOR)) {
            String uuidNoAccessKey1 = uuid1.substring(uuid1.indexOf(UUID_SEPARATOR));
            String uuidNoAccessKey2 = uuid2.substring(uuid2.indexOf(UUID_SEPARATOR));
            return uuidNoAccessKey1.equals(uuidNoAccessKey2);
        }
        return false;
    }

    /**
     * Returns the first match in list order, by the same rule as contains, or null when none
     * matches.
     */
    private static <T extends IdentifiableUuid> T getItem(List<T> container, String uuid) {
        for (T item : container) {
            if (item.getUuid().equals(uuid)
                    || equalsIgnoreAccessKey(item.getUuid(), uuid)) {
                return item;
            }
        }
        return null;
    }

    private static <T extends IdentifiableUuid> T getExistingItem(List<T> container, String uuid) {
        T item = getItem(container, uuid);
        if (item == null) {
            // A missing item is reported with FeatureNotSupportedException rather than null.
            throw new FeatureNotSupportedException("Cannot get item with UUID: " + uuid);
        }
        return item;
    }


    public static String createUuid(WasabiDiscoveryItem di, String regionId, String id) {
        // For example access key AK1, region us-east-1 and bucket logs give AK1_us-east-1_logs.
        return di.getAccessKey() + UUID_SEPARATOR + regionId + UUID_SEPARATOR + id;
    }

    private static List<String> getDiscoveryRegions(List<String> discoveryRegions) {
        List<String> supportedRegions = WasabiUtils.getSupportedRegions();
        // A null or empty selection means all supported regions; otherwise the result keeps the
        // supported order and drops requested ids that are not supported, which can leave it
        // empty.
        if (CollectionUtils.isNullOrEmpty(discoveryRegions)) {
            return supportedRegions;
        } else {
            List<String> regions = new ArrayList<>();
            for (String region : supportedRegions) {
                if (discoveryRegions.contains(region)) {
                    regions.add(region);
                }
            }
            return regions;
        }
    }

}
