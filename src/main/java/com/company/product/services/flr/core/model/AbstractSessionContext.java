/*
 * Holds the mutable state of one item recovery session: identity, target, savepoint, locks, the
 * wrapped session object, operations in a string-keyed map, sub-sessions whose keys are matched as
 * path prefixes, and a small cache of list results. Subclasses supply me() so each fluent setter
 * returns the concrete subclass type and calls can be chained. Most scalar fields are volatile, so
 * a single read or write is seen across threads. The maps are plain collections, and LOCK is
 * handed out for callers that coordinate compound updates.
 */
package com.company.product.services.flr.core.model;

import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.OlrUtils;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.utils.DatetimeUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public abstract class AbstractSessionContext<T extends AbstractSessionContext<T, S>, S extends Session> {
    /**
     * Lifecycle of the whole session; the state field starts null, not INITIAL, until setState is
     * called.
     */
    public enum RECOVERY_SESSION_STATE {
        INITIAL,
        OPENING,
        ACTIVE,
        CLOSED
    }

    /**
     * Monitor returned by getLOCK; final, so every caller synchronizes on the same object for the
     * life of the context.
     */
    protected final Object LOCK = new Object();

    protected String uuid;

    protected String userSessionId;

    protected DateTime startDate;

    protected volatile RECOVERY_SESSION_STATE state;

    protected volatile CommonConstants.HvType hvType;

    protected volatile ResourceConstants.TYPE targetType;

    protected volatile long targetId;

    private volatile long spId;

    private volatile String spUuid;

    protected volatile LockContainer locks;

    private volatile Long transporterLoadRequestId;

    protected volatile FilesystemObjectNameResolver resolver;

    /**
     * Starts as an empty HashMap with capacity 10; setOperations replaces the whole map rather
     * than merging into it.
     */
    private volatile Map<String, ItemRecoveryOperation> operations = new HashMap<>(10);

    private volatile boolean closePending;

    private volatile boolean olrSupport;

    private volatile FlrConstants.APP_TYPE applicationType;

    private volatile Boolean appScan;

    private String proxyTransporterVid;

    private List<String> originalDriveUuids;

    private volatile S session;

    /**
     * Each key is the root path of one sub-session, as the prefix lookups below treat it.
     */
    private Map<String, OlrSessionInfo> olrSessions = new HashMap<>(3);

    private volatile String lastDownloadOperationId;

    /**
     * Access-ordered LinkedHashMap capped at 10 entries: each get or put moves the entry to the
     * end, and removeEldestEntry drops the head once size exceeds 10. For example, after 10 puts
     * and a get of the first key, an 11th put evicts the second key, not the first.
     */
    private volatile Map<String, FlrSessionListResult> listResultCache = new LinkedHashMap<String, FlrSessionListResult>(10, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, FlrSessionListResult> eldest) {
            return size() > 10;
        }
    };

    public AbstractSessionContext() {
        startDate = DatetimeUtils.getCurrentDatetime();
    }

    /**
     * Returns this as the concrete subclass type, which every setter returns so chained calls keep
     * subclass methods visible.
     */
    protected abstract T me();

    public Object getLOCK() {
        return LOCK;
    }

    public String getUuid() {
        return uuid;
    }

    public T setUuid(String uuid) {
        this.uuid = uuid;

        return me();
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    public T setUserSessionId(String userSessionId) {
        this.userSessionId = userSessionId;

        return me();
    }

    public RECOVERY_SESSION_STATE getState() {
        return state;
    }

    public T setState(RECOVERY_SESSION_STATE state) {
        this.state = state;

        return me();
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public T setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;

        return me();
    }

    public ResourceConstants.TYPE getTargetType() {
        return targetType;
    }

    public T setTargetType(ResourceConstants.TYPE targetType) {
        this.targetType = targetType;

        return me();
    }

    public long getTargetId() {
        return targetId;
    }

    public T setTargetId(long targetId) {
        this.targetId = targetId;

        return me();
    }

    public long getSpId() {
        return spId;
    }

    public String getSpUuid() {
        return spUuid;
    }

    /**
     * Sets savepoint id and uuid in one call; each field is volatile on its own, so a concurrent
     * reader may see one updated before the other.
     */
    public T setSavepointInfo(long spId, String spUuid) {
        this.spId = spId;
        this.spUuid = spUuid;

        return me();
    }

    public LockContainer getLocks() {
        return locks;
    }

    public T setLocks(LockContainer locks) {
        this.locks = locks;

        return me();
    }

    public Long getTransporterLoadRequestId() {
        return transporterLoadRequestId;
    }

    public T setTransporterLoadRequestId(Long transporterLoadRequestId) {
        this.transporterLoadRequestId = transporterLoadRequestId;

        return me();
    }

    public FilesystemObjectNameResolver getResolver() {
        return resolver;
    }

    public T setResolver(FilesystemObjectNameResolver resolver) {
        this.resolver = resolver;

        return me();
    }

    public Map<String, ItemRecoveryOperation> getOperations() {
        return operations;
    }

    public T setOperations(Map<String, ItemRecoveryOperation> operations) {
        this.operations = operations;

        return me();
    }

    public boolean isClosePending() {
        return closePending;
    }

    public T setClosePending(boolean closePending) {
        this.closePending = closePending;

        return me();
    }

    public boolean isOlrSupport() {
        return olrSupport;
    }

    public T setOlrSupport(boolean olrSupport) {
        this.olrSupport = olrSupport;

        return me();
    }

    public FlrConstants.APP_TYPE getApplicationType() {
        return applicationType;
    }

    public T setApplicationType(FlrConstants.APP_TYPE applicationType) {
        this.applicationType = applicationType;

        return me();
    }

    public Boolean getAppScan() {
        return appScan;
    }

    public T setAppScan(Boolean appScan) {
        this.appScan = appScan;

        return me();
    }

    public String getProxyTransporterVid() {
        return proxyTransporterVid;
    }

    public T setProxyTransporterVid(String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;

        return me();
    }

    public List<String> getOriginalDriveUuids() {
        return originalDriveUuids;
    }

    public T setOriginalDriveUuids(List<String> originalDriveUuids) {
        this.originalDriveUuids = originalDriveUuids;

        return me();
    }

    public S getSession() {
        return session;
    }

    public T setSession(S session) {
        this.session = session;

        return me();
    }

    public Map<String, OlrSessionInfo> getOlrSessions() {
        return olrSessions;
    }

    /**
     * Returns the live cache map, so callers' gets count as accesses for its eviction order.
     */
    public Map<String, FlrSessionListResult> getListResultCache() {
        return listResultCache;
    }

    public String getLastDownloadOperationId() {
        return lastDownloadOperationId;
    }

    public T setLastDownloadOperationId(String lastDownloadOperationId) {
        this.lastDownloadOperationId = lastDownloadOperationId;

        return me();
    }

    public DateTime getStartDate() {
        // Falls back to the current time when startDate is null, so callers never get null here.
        return startDate == null ? DateTime.now() : startDate;
    }

    /**
     * Returns the sub-session whose key is a prefix of pathToCheck, or null if none. With key
     * "/db" and pathToCheck "/db/users" it returns the "/db" entry; if several keys are prefixes,
     * which one wins depends on HashMap iteration order.
     */
    public OlrSessionInfo getOlrSessionInfo(String pathToCheck) {
        for (String path : getOlrSessions().keySet()) {
            if (pathToCheck.startsWith(path)) {
                return getOlrSessions().get(path);
            }
        }

        return null;
    }

    /**
     * Skips a key equal to pathToCheck, so asking for "/db" with key "/db" returns null unless
     * another key is a shorter prefix.
     */
    public OlrSessionInfo getOlrSessionIgnoreRootPath(String pathToCheck) {
        for (String path : getOlrSessions().keySet()) {
            if (!pathToCheck.equals(path) && pathToCheck.startsWith(path)) {
                return getOlrSessions().get(path);
            }
        }

        return null;
    }

    /**
     * True as soon as any operation passes the OlrUtils check; an empty operations map gives
     * false.
     */
    public boolean isProlongableOperationInProgress() {
        for (ItemRecoveryOperation operation : getOperations().values()) {
            if (OlrUtils.isProlongableOperationInProgress(operation)) {
                return true;
            }
        }

        return false;
    }

    public boolean doPathsBelongToSingleSession(List<String> paths) {
        // With exactly one sub-session or exactly one path there is nothing to compare.
        if (getOlrSessions().size() == 1 || paths.size() == 1) {
            return true;
        }

        String matchedSessionPath = null;

        // Paths matching no key are skipped. Keys "/a" and "/b" with paths "/a/x" and "/b/y"
        // record "/a" first, then meet "/b" and return false; a path under nested keys "/a" and
        // "/a/b" also gives false.
        for (String path : paths) {
            for (String sessionPath : getOlrSessions().keySet()) {
                if (path.startsWith(sessionPath)) {
                    if (matchedSessionPath == null) {
                        matchedSessionPath = sessionPath;

                    } else if (!matchedSessionPath.equals(sessionPath)) {
                        return false;
                    }
                }
            }
        }

        // Reached when every matched path shared one key, when nothing matched, or when paths is
        // empty.
        return true;
    }
}
