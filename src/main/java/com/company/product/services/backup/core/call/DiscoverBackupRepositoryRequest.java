/*
 * Requests discovery of a single backup repository, with a primary and a fallback discovery type
 * and a flag about detached repositories. Four static builders produce silent requests that skip
 * on lock failure. They differ only in discovery type and async mode, and each one routes through
 * the same private build method.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class DiscoverBackupRepositoryRequest extends AsyncSupportedRequest {

    public enum DISCOVERY_TYPE {
        FULL,
        REFRESH
    }

    private BackupRepository br;
    private DISCOVERY_TYPE discoveryType;
    private DISCOVERY_TYPE discoveryFallbackType;
    private boolean ignoreDetached;

    /**
     * Defaults: FULL discovery, a REFRESH fallback, and detached repositories not ignored. The
     * builders change only the primary type.
     */
    public DiscoverBackupRepositoryRequest() {
        this.discoveryType = DISCOVERY_TYPE.FULL;
        this.discoveryFallbackType = DISCOVERY_TYPE.REFRESH;
        this.ignoreDetached = false;
    }

    /**
     * Example: buildSilentAsyncRefresh(br) yields repository br, type REFRESH, async true,
     * skipOnLockFail true and silent true, with the fallback left at REFRESH.
     */
    public static DiscoverBackupRepositoryRequest buildSilentAsyncRefresh(BackupRepository br) {
        return build(br, DISCOVERY_TYPE.REFRESH, true);
    }

    public static DiscoverBackupRepositoryRequest buildSilentSyncRefresh(BackupRepository br) {
        return build(br, DISCOVERY_TYPE.REFRESH, false);
    }

    public static DiscoverBackupRepositoryRequest buildSilentAsyncFull(BackupRepository br) {
        return build(br, DISCOVERY_TYPE.FULL, true);
    }

    public static DiscoverBackupRepositoryRequest buildSilentSyncFull(BackupRepository br) {
        return build(br, DISCOVERY_TYPE.FULL, false);
    }

    /**
     * Silent mode and skip-on-lock-fail are always on for requests made by the builders; only the
     * type and the async flag vary.
     */
    private static DiscoverBackupRepositoryRequest build(BackupRepository br, DISCOVERY_TYPE type, boolean async) {
        // This class's own setters are called first, on the concrete type. The inherited setters
        // come next because they return the base type, and a chain through them would lose access
        // to setBr and setDiscoveryType.
        DiscoverBackupRepositoryRequest request = new DiscoverBackupRepositoryRequest().setBr(br).setDiscoveryType(type);
        // The value this chain returns is discarded, and the method returns request itself, which
        // keeps its concrete type.
        request.setAsync(async).setSkipOnLockFail(true).setSilent(true);
        return request;
    }

    public BackupRepository getBr() {
        return br;
    }

    public boolean isIgnoreDetached() {
        return ignoreDetached;
    }

    public DiscoverBackupRepositoryRequest setIgnoreDetached(boolean ignoreDetached) {
        this.ignoreDetached = ignoreDetached;
        return this;
    }

    public DiscoverBackupRepositoryRequest setBr(BackupRepository br) {
        this.br = br;
        return this;
    }

    public DISCOVERY_TYPE getDiscoveryType() {
        return discoveryType;
    }

    public DiscoverBackupRepositoryRequest setDiscoveryType(DISCOVERY_TYPE discoveryType) {
        this.discoveryType = discoveryType;
        return this;
    }

    public DISCOVERY_TYPE getDiscoveryFallbackType() {
        return discoveryFallbackType;
    }

    public DiscoverBackupRepositoryRequest setDiscoveryFallbackType(DISCOVERY_TYPE discoveryFallbackType) {
        this.discoveryFallbackType = discoveryFallbackType;
        return this;
    }
}
