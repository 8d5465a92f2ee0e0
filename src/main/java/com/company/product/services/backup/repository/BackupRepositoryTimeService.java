/*
 * Returns the current time as reported by a backup repository's cloud storage provider (an S3
 * bucket or an Azure blob storage account), for repository types that support object lock. Each
 * lookup first checks a static per-type cache; on a hit it advances the cached server time by the
 * local time elapsed since it was stored. On a miss it loads the bucket or storage account through
 * the resolver, asks the provider for its time, then caches and returns it. If either step yields
 * nothing, the local clock is returned, nothing is cached, and the next call tries the provider
 * again.
 */
package com.company.product.services.backup.repository;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.util.AzureBlobUtils;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.util.logging.Alerter;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class BackupRepositoryTimeService {

    /**
     * Static, so every instance shares it. It is keyed by repository type rather than by
     * repository, so all repositories of one type share one entry. Each pair holds the server time
     * and the local time at which it was stored.
     */
    private static final Map<BackupRepository.TYPE, Pair<DateTime, DateTime>> SERVER_TIME_CACHED_LIST = new ConcurrentHashMap<>();
    /**
     * 1000 * 60 * 5 = 300000 ms; an entry older than this is dropped on read and fetched again.
     */
    private static final long SERVER_TIME_CACHED_EXPIRED = 1000 * 60 * 5; // 5 minutes

    @Autowired
    @Qualifier("AlerterBackup") private Alerter alerter;
    @Autowired private GenericResolver gr;

    /**
     * Only AMAZON_S3 and AZURE_BLOB are handled, and any other type throws
     * FeatureNotSupportedException. Each branch then checks object-lock support for the type again
     * and throws the same exception if it is missing.
     */
    public DateTime getRepositoryServerTime(BackupRepository br) throws FeatureNotSupportedException {
        switch (br.getType()) {
            case AMAZON_S3:
                return getS3RepositoryTime(br);
            case AZURE_BLOB:
                return getAzureBlobRepositoryTime(br);
            default:
                throw new FeatureNotSupportedException();
        }
    }

    private DateTime getS3RepositoryTime(BackupRepository br) {
        br = gr.reattach(br);
        // Taken before any remote work so it can serve as the fallback if the bucket cannot be
        // loaded.
        DateTime now = DateTime.now();
        BackupRepository.TYPE repoType = br.getType();
        String brName = br.getName();
        if (!BackupRepository.TYPE.supportsS3ObjectLock(repoType)) {
            throw new FeatureNotSupportedException();
        }
        // On a cache hit the method returns here and makes no provider call.
        DateTime serverTime = getCacheServerTime(repoType);
        if (serverTime != null) {
            return serverTime;
        }
        Bucket bucket = null;
        try {
            // br is reassigned above, so it is not effectively final and the anonymous closure
            // cannot capture it; this copy can be captured.
            BackupRepository finalBr = br;
            // The closure works on its own reattached copy. Any exception it throws is caught
            // below and logged, and bucket stays null, which leads to the local-clock fallback.
            bucket = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    BackupRepository localBr = gr.reattach(finalBr);
                    Bucket localBucket = localBr.getBucket();
                    gr.initialize(localBucket.getRegion().getDiscoveryItem());
                    return (T)localBucket;
                }
            });
        } catch (Exception e) {
            alerter.error(e);
        }
        if (bucket == null) {
            alerter.l7info("services.backup.bo.lock.server.time.local", new Object[]{brName, now});
            return now;
        }
        serverTime = AwsUtils.getServerTime(bucket);
        // Read again after the provider call, so the stored local timestamp and the failure
        // fallback reflect the time after the round trip.
        now = DateTime.now();
        // A failed lookup is not cached, so the next call queries the provider again.
        if (serverTime == null) {
            alerter.l7warn("services.backup.bo.lock.server.time.failed", new Object[]{brName, now});
            return now;
        }
        addCacheServerTime(repoType, serverTime, now);
        alerter.l7warn("services.backup.bo.lock.server.time.success", new Object[]{brName, serverTime});
        return serverTime;
    }

    private DateTime getAzureBlobRepositoryTime(BackupRepository br) {
        br = gr.reattach(br);
        DateTime now = DateTime.now();
        BackupRepository.TYPE repoType = br.getType();
        String brName = br.getName();
        if (!BackupRepository.TYPE.supportAzureBlobObjectLock(repoType)) {
            throw new FeatureNotSupportedException();
        }
        DateTime serverTime = getCacheServerTime(repoType);
        if (serverTime != null) {
            return serverTime;
        }
        String storageAccount = null;
        try {
            BackupRepository finalBr = br;
            // Same flow as the S3 branch, except the closure returns the storage account string
            // from the container's discovery item instead of a bucket.
            storageAccount = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    BackupRepository localBr = gr.reattach(finalBr);
                    AzureBlobContainer localContainer = localBr.getContainer();
                    return (T)localContainer.getDiscoveryItem().getStorageAccount();
                }
            });
        } catch (Exception e) {
            alerter.error(e);
        }
        if (storageAccount == null) {
            alerter.l7info("services.backup.bo.lock.server.time.local", new Object[]{brName, now});
            return now;
        }
        // Anything thrown here, including Errors, is logged. serverTime stays null (it was null
        // after the cache miss), so control takes the local-time path below.
        try {
            serverTime = AzureBlobUtils.getBlobTime(storageAccount);
        } catch (Throwable t) {
            alerter.error(t);
        }
        now = DateTime.now();
        if (serverTime == null) {
            alerter.l7warn("services.backup.bo.lock.server.time.failed", new Object[]{brName, now});
            return now;
        }
        addCacheServerTime(repoType, serverTime, now);
        alerter.l7warn("services.backup.bo.lock.server.time.success", new Object[]{brName, serverTime});
        return serverTime;
    }

    /**
     * Example: an entry holds server time 10:00:00, stored at local time 09:59:58. A read at local
     * 10:02:58 gives a duration of 180000 ms, which is within the limit, so 10:03:00 is returned.
     * A read at local 10:05:00 gives 302000 ms, which is over the limit, so the entry is removed
     * and null is returned.
     */
    private DateTime getCacheServerTime(BackupRepository.TYPE repoType) {
        Pair<DateTime, DateTime> cachedInfo = SERVER_TIME_CACHED_LIST.get(repoType);
        if (cachedInfo != null) {
            DateTime cachedServerTime = cachedInfo.getOne();
            DateTime cachedTime = cachedInfo.getTwo();
            long cachedDuration = DateTime.now().getMillis() - cachedTime.getMillis();
            if (cachedDuration <= SERVER_TIME_CACHED_EXPIRED) {
                return cachedServerTime.plus(cachedDuration);
            } else {
                // The two-argument remove deletes the entry only if it is still this pair, so a
                // fresher pair stored at the same time by another thread is kept.
                BackupRepositoryTimeService.SERVER_TIME_CACHED_LIST.remove(repoType, cachedInfo);
            }
        }
        return null;
    }

    /**
     * Replaces any existing entry for the type.
     */
    private void addCacheServerTime(BackupRepository.TYPE repoType, DateTime serverTime, DateTime cacheTime) {
        SERVER_TIME_CACHED_LIST.put(repoType, new ImmutablePair<>(serverTime, cacheTime));
    }
}
