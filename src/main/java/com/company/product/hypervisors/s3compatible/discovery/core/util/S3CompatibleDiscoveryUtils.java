/*
 * Discovers the regions and buckets behind an S3-compatible endpoint, and splits two discovery
 * snapshots into inserts, deletes and updates. discover runs in a fixed order: it checks the
 * endpoint protocol, then checks the pinned certificate, then makes sure a default region exists.
 * It then lists buckets grouped by location with collectS3Buckets and builds region and bucket
 * models with collectS3Entities, reporting progress as it goes. compare matches items by UUID; a
 * bucket UUID is access key, region and bucket name joined by the separator, and a match may
 * ignore the access-key part. When the server rejects a region, the code splits the error message
 * on single quotes and takes the fourth piece as the region to use.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.util;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.GetObjectLockConfigurationRequest;
import com.company.product.api.hypervisors.s3compatible.inventory.S3CompatibleInvalidEndpointException;
import com.company.product.hypervisors.s3compatible.discovery.core.call.CollectS3CompatibleBucketsResponse;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleExpiredCertificateException;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleInvalidRegionException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.certificate.CertificateUtils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

/**
 * Utils class for 'simplification' discovery function.
 * 
 */
public final class S3CompatibleDiscoveryUtils {

    /**
     * Joins access key, region and bucket name in createUuid. equalsIgnoreAccessKey cuts a UUID at
     * its first separator, so "AK1_us-east-1_logs" is compared as "_us-east-1_logs".
     */
    private static final String UUID_SEPARATOR = "_";

    private S3CompatibleDiscoveryUtils() {
    }

    /**
     * Returns discovery context model
     * 
     * @param di
     *            the item to reading properties from
     * @param discoveryRegions
     *            list of regions to discover
     * @param hypervisorDiscoveryService
     *            the service for setting progress of discovery
     * @param timestamp
     *            the time to set for added/updated timestamp attribute
     * @param alerter
     *            to alert any log message
     * @return the discovery context according to current state of discovery item based on secret key to discover
     * @throws HypervisorDiscoveryServiceException
     *             in case of discovery problem
     */
    public static S3CompatibleDiscoveryContext discover(S3CompatibleDiscoveryItem di, List<String> discoveryRegions,
            HypervisorDiscoveryService hypervisorDiscoveryService, DateTime timestamp, Alerter alerter) throws HypervisorDiscoveryServiceException,
            S3CompatibleExpiredCertificateException, S3CompatibleInvalidRegionException, S3CompatibleInvalidEndpointException, CertificateException {

        alerter.l7info(Options.prefixedBy(di), "s3compatible.services.discovery.verify.protocol", di.getName(), di.getAccessKey(),
                di.getId(), di.getEndpoint());
        // The protocol is checked before any network call, so a bad endpoint fails without
        // contacting the server.
        if (!S3CompatibleUtils.isValidProtocol(di.getEndpoint())) {
            throw new S3CompatibleInvalidEndpointException();
        }

        // Starts with empty mutable lists. The requested-regions branch appends to them; the
        // default branch replaces the bucket list.
        S3CompatibleDiscoveryContext s3CompatibleDiscoveryContext = new S3CompatibleDiscoveryContext().setRegions(new ArrayList<>()).setBuckets(
                new ArrayList<>());
        // certificate
        alerter.l7info(Options.prefixedBy(di), "s3compatible.services.discovery.verify.certificate.start", di.getName(), di.getAccessKey(),
                di.getId());
        X509Certificate cert = CertificateUtils.getCertificate(di.getEndpoint());
        // When no certificate comes back, both the pin check and the client-certificate install
        // are skipped.
        if (cert != null) {
            alerter.l7info(Options.prefixedBy(di), "s3compatible.services.discovery.verify.certificate.done", di.getName(), di.getAccessKey(),
                    di.getId());

            String newPinnedKey = CertificateUtils.getPinnedKey(cert);

            // This call may overwrite the item's pinned key and updated time. False means the key
            // changed and automatic acceptance is off.
            if (!isUpdateNewCertAutomatically(di, newPinnedKey, timestamp)) {
                throw new S3CompatibleExpiredCertificateException(di);
            }

            // If there is issue certificate , automatically install.
            if (isInvalidCertificate(di)) {
                // Installed only when a listBuckets probe with the default region fails with an
                // invalid-certificate error.
                CertificateUtils.installClientCertificate(di.getEndpoint());
            }
        }

        alerter.l7info(Options.prefixedBy(di), "s3compatible.services.discovery.collect.region", di.getName(), di.getAccessKey(), di.getId());

        // The region derived from the endpoint must exist; later steps that fall back to it rely
        // on this check.
        if (S3CompatibleUtils.getDefaultRegion(di.getEndpoint()) == null) {
            alerter.l7error("s3compatible.services.discovery.region.not.found", di.getEndpoint());
            throw new S3CompatibleInvalidEndpointException();
        }

        alerter.l7info(Options.prefixedBy(di), "s3compatible.services.discovery.collect.bucket.start", di.getName(), di.getAccessKey(),
                di.getId());

        // A null region makes collectS3Buckets use the region the server expects. If that listing
        // fails and the caller gave regions, the listing is retried once with the first requested
        // region.
        CollectS3CompatibleBucketsResponse response = collectS3Buckets(di, null, alerter);
        // if the default region is not correct. We collect buckets from the first region.
        if (response.getAccessibilityCheckException() != null && discoveryRegions.size() > 0) {
            response = collectS3Buckets(di, discoveryRegions.get(0), alerter);
        }

        // A listing that still fails ends discovery, wrapping the stored cause.
        if (!response.isAccessible()) {
            Throwable exception = response.getAccessibilityCheckException();
            throw new HypervisorDiscoveryServiceException(exception);
        }
        Map<String, List<Bucket>> bucketsByRegion = response.getBuckets();
        if (discoveryRegions.size() > 0) {
            // Duplicates are removed so each region is processed and counted once. The 80 points
            // are split by integer division: 3 regions give 26 each, so progress reaches 78 before
            // the final 100.
            List<String> finalDiscoveryRegions = discoveryRegions.stream().distinct().collect(Collectors.toList());
            int progress = 0;
            int progressPerRegion = (80 / finalDiscoveryRegions.size());
            for (String region : finalDiscoveryRegions) {
                // Every requested region must hold at least one bucket seen during the grouped
                // listing. A region without one fails the whole discovery instead of being
                // skipped.
                if (bucketsByRegion == null || !bucketsByRegion.containsKey(region)) {
                    throw new S3CompatibleInvalidRegionException(di);
                }

                alerter.l7info(Options.prefixedBy(di), "s3compatible.services.discovery.region.starting", region);
                S3CompatibleRegion s3CompatibleRegion = createNewRegion(region, di, timestamp);
                // A client is bound to this region. collectS3Entities keeps only the bucket names
                // grouped under this region, so each bucket is collected once.
                AmazonS3 s3Client = S3CompatibleUtils.createS3Client(di.getAccessKey(), di.getSecretAccessKey(), di.getEndpoint(), region);
                List<String> regionBucketNames = bucketsByRegion.get(region).stream().map(Bucket::getName).collect(Collectors.toList());
                s3CompatibleDiscoveryContext.getBuckets().addAll(collectS3Entities(di, alerter, s3CompatibleRegion, s3Client, regionBucketNames));
                s3CompatibleDiscoveryContext.getRegions().add(s3CompatibleRegion);

                progress += progressPerRegion;
                hypervisorDiscoveryService.setProgress(di, progress);
            }
        } else {
            // With no requested regions, every bucket is collected through the region the server
            // expects. Each bucket can bring its own region, so the region list is built
            // afterwards from the buckets' regions.
            String defaultRegion = getExpectedRegionByDefault(di);
            alerter.l7info(Options.prefixedBy(di), "s3compatible.services.discovery.region.starting", defaultRegion);
            S3CompatibleRegion s3CompatibleRegion = createNewRegion(defaultRegion, di, timestamp);
            AmazonS3 s3Client = S3CompatibleUtils.createS3Client(di.getAccessKey(), di.getSecretAccessKey(), di.getEndpoint(), defaultRegion);
            List<S3CompatibleBucket> s3CompatibleBuckets = collectS3Entities(di, alerter, s3CompatibleRegion, s3Client, null);
            // collectS3Entities swallows listing errors and returns an empty list, so a failed
            // listing and an endpoint with no buckets both end here.
            if (s3CompatibleBuckets.size() == 0) {
                throw new S3CompatibleInvalidEndpointException();
            }

            s3CompatibleDiscoveryContext.setBuckets(s3CompatibleBuckets);
            s3CompatibleBuckets.stream().map(S3CompatibleBucket::getRegion).distinct().forEach(s3CompatibleDiscoveryContext.getRegions()::add);
        }
        alerter.l7info(Options.prefixedBy(di), "s3compatible.services.discovery.collect.bucket.done", di.getName(), di.getAccessKey(),
                di.getId());
        // Both branches finish at 100, whatever the per-region steps added up to.
        hypervisorDiscoveryService.setProgress(di, 100);
        return s3CompatibleDiscoveryContext;
    }

    /**
     * Asks the bucket's object-lock configuration through a client for the region's UUID. On an
     * unexpected-region error, it renames the shared region object in place and retries once, so
     * later buckets and the context see the corrected region. An exception from the retry leaves
     * this method, and collectS3Entities then drops the bucket. The error for a missing
     * configuration is not logged. Every other failure returns false.
     */
    private static boolean isObjectLockSupported(S3CompatibleDiscoveryItem di, S3CompatibleRegion region, Bucket s3Bucket, Alerter alerter) {
        try {
            AmazonS3 s3ClientByRegion = S3CompatibleUtils.createS3Client(di.getAccessKey(), di.getSecretAccessKey(), di.getEndpoint(), region.getUuid());
            return S3CompatibleUtils.isObjectLockSupported(s3ClientByRegion.getObjectLockConfiguration(new GetObjectLockConfigurationRequest()
                    .withBucketName(s3Bucket.getName())));
        } catch (Throwable t) {
            if (S3CompatibleUtils.isUnexpectedRegionException(t, region.getUuid())) {
                String[] arrMessage = t.getMessage().split("'");
                // split drops trailing empty strings, so more than four pieces means text follows
                // the fourth quote. For "a 'x' b 'y' c" the pieces are ["a ", "x", " b ", "y", "
                // c"], and index 3 gives "y".
                if (arrMessage.length > 4) {
                    region.setUuid(arrMessage[3]).setName(arrMessage[3]);
                    AmazonS3 s3ClientByRegion = S3CompatibleUtils.createS3Client(di.getAccessKey(), di.getSecretAccessKey(), di.getEndpoint(),
                            arrMessage[3]);
                    return S3CompatibleUtils.isObjectLockSupported(s3ClientByRegion.getObjectLockConfiguration(new GetObjectLockConfigurationRequest()
                            .withBucketName(s3Bucket.getName())));
                }
            }
            if (!S3CompatibleUtils.isObjectLockConfigurationNotFoundException(t)) {
                alerter.error(t);
            }
        }
        return false;
    }

    /**
     * Compares two discovery context: since (including) some point of time until now. The context of the period is devided on three parts(by action):
     * insert, delete and update
     * 
     * @param newContext
     *            latest discovery context
     * @param initialContext
     *            discovery context for date since to the point of time when action is triggered.
     * @return splited discovery context for 3 action(phase): insert, delete and update
     */
    public static S3CompatibleComparedContext compare(S3CompatibleDiscoveryContext newContext, S3CompatibleDiscoveryContext initialContext) {
        List<S3CompatibleRegion> insertRegions = new ArrayList<>();
        List<S3CompatibleRegion> deleteRegions = new ArrayList<>();
        List<S3CompatibleRegion> updateRegions = new ArrayList<>();

        List<S3CompatibleBucket> insertBuckets = new ArrayList<>();
        List<S3CompatibleBucket> deleteBuckets = new ArrayList<>();
        List<S3CompatibleBucket> updateBuckets = new ArrayList<>();

        // Regions must be compared first. compareBuckets looks up bucket regions in the old
        // context, whose matched regions compareRegions has just updated with new values.
        compareRegions(newContext, initialContext, insertRegions, deleteRegions, updateRegions);
        compareBuckets(newContext, initialContext, insertBuckets, deleteBuckets, updateBuckets);
        // The update context holds old objects overwritten with new values, not the new objects.
        S3CompatibleDiscoveryContext insertModel = new S3CompatibleDiscoveryContext().setRegions(insertRegions).setBuckets(insertBuckets);

        S3CompatibleDiscoveryContext deleteModel = new S3CompatibleDiscoveryContext().setRegions(deleteRegions).setBuckets(deleteBuckets);

        S3CompatibleDiscoveryContext updateModel = new S3CompatibleDiscoveryContext().setRegions(updateRegions).setBuckets(updateBuckets);
        return new S3CompatibleComparedContext().setInsertContext(insertModel).setDeleteContext(deleteModel).setUpdateContext(updateModel);
    }

    private static void compareRegions(S3CompatibleDiscoveryContext newContext, S3CompatibleDiscoveryContext oldContext,
            List<S3CompatibleRegion> insertRegions, List<S3CompatibleRegion> deleteRegions, List<S3CompatibleRegion> updateRegions) {
        List<S3CompatibleRegion> newRegions = newContext.getRegions();
        List<S3CompatibleRegion> oldRegions = oldContext.getRegions();

        // left outer join to get added elements
        for (S3CompatibleRegion newRegion : newRegions) {
            // An item counts as present when its UUID matches exactly or, for UUIDs containing the
            // separator, matches apart from the access-key prefix.
            if (!contains(oldRegions, newRegion)) {
                insertRegions.add(newRegion);
            }
        }

        // right outer join to get deleted elements
        for (S3CompatibleRegion oldRegion : oldRegions) {
            if (!contains(newRegions, oldRegion)) {
                deleteRegions.add(oldRegion);
            }
        }

        // inner join (intersection) to get updated elements
        for (S3CompatibleRegion oldRegion : oldRegions) {
            // An old region in neither list is known to have a match in the new list, so
            // getExistingItem does not throw here.
            if (!contains(insertRegions, oldRegion) && !contains(deleteRegions, oldRegion)) {
                S3CompatibleRegion newRegion = getExistingItem(newRegions, oldRegion.getUuid());
                // The old instance is kept and takes the new UUID, updated time and condition. The
                // UUID can change when the match ignored the access key.
                oldRegion.setUuid(newRegion.getUuid()).setUpdated(newRegion.getUpdated()).setCondition(newRegion.getCondition());

                updateRegions.add(oldRegion);
            }
        }
    }

    private static void compareBuckets(S3CompatibleDiscoveryContext newContext, S3CompatibleDiscoveryContext oldContext, List<S3CompatibleBucket> insert,
            List<S3CompatibleBucket> delete, List<S3CompatibleBucket> update) {
        List<S3CompatibleBucket> newItems = newContext.getBuckets();
        List<S3CompatibleBucket> oldItems = oldContext.getBuckets();
        // left outer join to get added elements
        for (S3CompatibleBucket newItem : newItems) {
            if (!contains(oldItems, newItem)) {
                insert.add(newItem);
            }
        }

        // right outer join to get deleted elements
        for (S3CompatibleBucket oldItem : oldItems) {
            if (!contains(newItems, oldItem)) {
                delete.add(oldItem);
            }
        }

        // inner join (intersection) to get updated elements
        for (S3CompatibleBucket oldItem : oldItems) {
            // Buckets whose access key changed but whose region and name match land here. They get
            // the new UUID rather than a delete and an insert.
            if (!contains(insert, oldItem) && !contains(delete, oldItem)) {
                S3CompatibleBucket newItem = getExistingItem(newItems, oldItem.getUuid());
                // When the old context knows the bucket's region, the bucket is pointed at that
                // old, already-updated instance. Bucket and region in the update context then
                // share one object; otherwise the new region is used.
                oldItem.setUuid(newItem.getUuid()).setName(newItem.getName()).setSupportObjectLock(newItem.getSupportObjectLock())
                        .setRegion(contains(oldContext.getRegions(), newItem.getRegion()) ? getExistingItem(oldContext.getRegions(),
                                newItem.getRegion().getUuid()) : newItem.getRegion())
                        .setUpdated(newItem.getUpdated());
                update.add(oldItem);
            }
        }
    }

    private static boolean contains(List<? extends IdentifiableUuid> container, IdentifiableUuid itemToCheck) {
        return contains(container, itemToCheck.getUuid());
    }

    /**
     * Returns on the first match, so duplicate UUIDs in the container are not detected.
     */
    private static boolean contains(List<? extends IdentifiableUuid> container, String uuid) {
        for (IdentifiableUuid item : container) {
            if (item.getUuid().equals(uuid) || equalsIgnoreAccessKey(item.getUuid(), uuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both UUIDs must contain the separator, or the result is false. The suffixes are taken from
     * each string's first separator, so the separators are kept in the compared text.
     */
    private static boolean equalsIgnoreAccessKey(String uuid1, String uuid2) {
        if (uuid1.contains(UUID_SEPARATOR) && uuid2.contains(UUID_SEPARATOR)) {
            String uuidNoAccessKey1 = uuid1.substring(uuid1.indexOf(UUID_SEPARATOR));
            String uuidNoAccessKey2 = uuid2.substring(uuid2.indexOf(UUID_SEPARATOR));

            return uuidNoAccessKey1.equals(uuidNoAccessKey2);
        }
        return false;
    }

    private static <T extends IdentifiableUuid> T getItem(List<T> container, String uuid) {
        for (T item : container) {
            if (item.getUuid().equals(uuid) || equalsIgnoreAccessKey(item.getUuid(), uuid)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Turns a failed lookup into a localized FeatureNotSupportedException carrying the UUID.
     * Callers only use it for items already known to be present.
     */
    private static <T extends IdentifiableUuid> T getExistingItem(List<T> container, String uuid) {
        T item = getItem(container, uuid);
        if (item == null) {
            throw new FeatureNotSupportedException(Lang.get("s3compatible.services.discovery.item.state.load", uuid));
        }
        return item;
    }

    /**
     * Returns UUID for specific discoveryitem, region and entity/
     * 
     * @param di
     *            the discovery item to reading properties from
     * @param regionId
     *            the region
     * @param bucketId
     *            the entity
     * @return uuid for specific discoveryitem, region and entity
     */
    public static String createUuid(S3CompatibleDiscoveryItem di, String regionId, String bucketId) {
        // Example: access key "AK1", region "eu-west-1" and bucket "logs" give
        // "AK1_eu-west-1_logs".
        return di.getAccessKey() + UUID_SEPARATOR + regionId + UUID_SEPARATOR + bucketId;
    }

    /**
     * Lists buckets once with one client, then asks each bucket's location and groups the buckets
     * by region. The response is accessible with the map, or inaccessible with the throwable and
     * no map.
     */
    private static CollectS3CompatibleBucketsResponse collectS3Buckets(S3CompatibleDiscoveryItem di, @N String region, Alerter alerter) {
        // list the buckets
        try {
            // The server-expected region is only looked up when the caller gave none.
            String defaultRegion = region != null ? region : getExpectedRegionByDefault(di);
            AmazonS3 s3Client = S3CompatibleUtils.createS3Client(di.getAccessKey(), di.getSecretAccessKey(), di.getEndpoint(), defaultRegion);
            List<Bucket> s3Buckets = s3Client.listBuckets();

            Map<String, List<Bucket>> bucketsByRegion = new HashMap<>();

            for (Bucket s3Bucket : s3Buckets) {
                try {
                    // gets the 'location' of this bucket
                    alerter.l7info("s3compatible.services.discovery.bucket.detail", s3Bucket.getName());

                    String s3BucketRegion = s3Client.getBucketLocation(s3Bucket.getName());
                    //getBucketLocation returns US instead of us-east-1
                    if ("US".equals(s3BucketRegion)) {
                        s3BucketRegion = "us-east-1";
                    }
                    List<Bucket> buckets = bucketsByRegion.computeIfAbsent(s3BucketRegion, k -> new ArrayList<>());
                    // Guards against the same bucket being added twice under a region.
                    if (!buckets.contains(s3Bucket)) {
                        buckets.add(s3Bucket);
                    }
                } catch (Throwable t) {
                    // CheckStyle: Ignore if
                    if (!S3CompatibleUtils.isForbiddenException(t)) {
                        alerter.error(t);
                    }
                    alerter.l7warn("s3compatible.services.discovery.bucket.does.not.exist", s3Bucket.getName(), t.getMessage());
                }
            }

            return new CollectS3CompatibleBucketsResponse(true, null, bucketsByRegion, null);
        } catch (Throwable t) {
            alerter.error(t);
            alerter.l7warn("s3compatible.services.discovery.bucket.failed", di.getAccessKey(), t.getMessage());
            return new CollectS3CompatibleBucketsResponse(false, t, null, null);
        }
    }

    /**
     * Turns the listed buckets into bucket models. A null name list keeps every bucket; otherwise
     * only the named ones are kept. The passed region object is reused for the first location
     * seen, with its UUID and name overwritten. Each further location gets a new region sharing
     * the passed region's updated time. A failing bucket is dropped. A failing listing leaves the
     * empty list created first.
     */
    private static List<S3CompatibleBucket> collectS3Entities(S3CompatibleDiscoveryItem di, Alerter alerter, S3CompatibleRegion region,
            AmazonS3 s3Client, List<String> bucketNames) {
        List<S3CompatibleBucket> resultList = new ArrayList<>();
        Map<String, S3CompatibleRegion> regionsById = new HashMap<>();
        try {
            List<Bucket> buckets = s3Client.listBuckets();

            resultList = new ArrayList<>(buckets.size());

            for (Bucket s3Bucket : buckets) {
                // null bucket names take every bucket
                if (bucketNames != null && !bucketNames.contains(s3Bucket.getName())) {
                    continue;
                }
                try {
                    // gets the 'location' of this bucket
                    String regionId = s3Client.getBucketLocation(s3Bucket.getName());
                    // the given region takes the location of the first bucket, a bucket elsewhere gets a region of its own
                    S3CompatibleRegion bucketRegion = regionsById.computeIfAbsent(regionId,
                            id -> regionsById.isEmpty() ? region.setUuid(id).setName(id) : createNewRegion(id, di, region.getUpdated()));
                    Boolean supportObjectLock = isObjectLockSupported(di, bucketRegion, s3Bucket, alerter);

                    alerter.l7info("s3compatible.services.discovery.bucket.found", s3Bucket.getName(), bucketRegion.getUuid(), supportObjectLock,
                            s3Bucket.toString());

                    S3CompatibleBucket bucket = new S3CompatibleBucket();
                    // The UUID uses the discovery item stored on the region, which createNewRegion
                    // set to di. Added and updated take the item's updated time, which the
                    // certificate step may have just changed.
                    bucket.setUuid(createUuid(bucketRegion.getDiscoveryItem(), bucketRegion.getUuid(), s3Bucket.getName())).setName(s3Bucket.getName())
                            .setRegion(bucketRegion).setAdded(di.getUpdated())
                            .setUpdated(di.getUpdated()).setSupportObjectLock(supportObjectLock).setCondition(Hierarchical.CONDITION.NORMAL);

                    resultList.add(bucket);
                } catch (Throwable t) {
                    // CheckStyle: Ignore if
                    if (!S3CompatibleUtils.isForbiddenException(t)) {
                        alerter.error(t);
                    }
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        alerter.l7info("s3compatible.services.discovery.bucket.finished");

        return resultList;
    }

    /**
     * Probes with a listBuckets call on the endpoint's default region. Success means false; a
     * failure means true only when it is a certificate error.
     */
    private static boolean isInvalidCertificate(S3CompatibleDiscoveryItem di) {
        try {
            AmazonS3 s3Client = S3CompatibleUtils.createS3Client(di.getAccessKey(), di.getSecretAccessKey(), di.getEndpoint(),
                    S3CompatibleUtils.getDefaultRegion(di.getEndpoint()));
            s3Client.listBuckets();
            return false;
        } catch (Throwable t) {
            return S3CompatibleUtils.isInvalidCertificateException(t);
        }
    }

    /**
     * Probes the endpoint's default region with listBuckets. On an unexpected-region error it
     * returns the region parsed from the message, as in isObjectLockSupported. On success or any
     * other failure it returns the derived default.
     */
    private static String getExpectedRegionByDefault(S3CompatibleDiscoveryItem di) {
        String defaultRegion = S3CompatibleUtils.getDefaultRegion(di.getEndpoint());
        try {
            AmazonS3 s3Client = S3CompatibleUtils.createS3Client(di.getAccessKey(), di.getSecretAccessKey(), di.getEndpoint(), defaultRegion);
            s3Client.listBuckets();
        } catch (Throwable t) {
            if (S3CompatibleUtils.isUnexpectedRegionException(t, defaultRegion)) {
                String[] arrMessage = t.getMessage().split("'");
                if (arrMessage.length > 4) {
                    return arrMessage[3];
                }
            }
        }
        return defaultRegion;
    }

    /**
     * There are three outcomes. The same key returns true and changes nothing. A new key with
     * automatic acceptance stores the key with the endpoint's public IP, stamps the item and
     * returns true. A new key without acceptance returns false.
     */
    private static boolean isUpdateNewCertAutomatically(S3CompatibleDiscoveryItem di, String newPinnedKey, DateTime timestamp) {
        boolean isSameCert = newPinnedKey.equals(di.getPinnedKeyWithoutIp());
        // Case 1: not the same cert and update the new cert automatically if discovery item allowed to do that.
        if (!isSameCert && di.getIsAcceptNewCertificateAutomatically()) {
            di.setPinnedKey(newPinnedKey, S3CompatibleUtils.getPublicIp(di.getEndpoint()));
            di.setUpdated(timestamp);
            return true;
        }
        // Case 2: not the same cert, not allowed to update the new cert automatically
        if (!isSameCert && !di.getIsAcceptNewCertificateAutomatically()) {
            return false;
        }
        return isSameCert;
    }

    /**
     * The region id serves as both UUID and name, and the added and updated times both take the
     * given timestamp.
     */
    private static S3CompatibleRegion createNewRegion(String region, S3CompatibleDiscoveryItem di, DateTime timestamp) {
        S3CompatibleRegion s3CompatibleRegion = new S3CompatibleRegion().setUuid(region).setName(region).setDiscoveryItem(di)
                .setAdded(timestamp).setUpdated(timestamp);
        s3CompatibleRegion.setCondition(Hierarchical.CONDITION.NORMAL);
        return s3CompatibleRegion;
    }

}
