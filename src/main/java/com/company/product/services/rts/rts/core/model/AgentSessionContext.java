/*
 * Holds the state for one agent session: where to connect (VM id, transporter, IP and port), which
 * credentials, host and SQL or Oracle instance to use, and the snapshot, cleanup and prerequisite
 * options. Most setters return the same object so calls can be chained, and me() gives the generic
 * base class this concrete type. Instance bitness, per-path database info and a list of database
 * paths live in collections built in the constructor, so the lookup methods never meet a null
 * collection. The snapshot flags are kept non-null so their getters can unbox them without
 * throwing.
 */
package com.company.product.services.rts.rts.core.model;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.model.AbstractFlrSessionContext;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AgentSessionContext extends AbstractFlrSessionContext<AgentSessionContext> {

    private String vid;
    private String transporterVid;
    private TransporterHost transporterHost;
    private String ipAddress;
    private Integer port;
    private CredentialDto credential;
    private HostInfo hostInfo;
    private String instance; //Instance name of SQL and oracle
    private Map<String, DatabaseInfo> databaseInfoMap;
    private VirtualMountSessionContext virtualMountSessionContext;
    private ReportObjectCreatedRequest agentVolatileObject;
    private ReportObjectCreatedRequest mountedTargetsVolatileObject;
    /**
     * volatile so a change made by one thread is seen by other threads calling isRunningScript;
     * the other fields have no such guarantee.
     */
    private volatile boolean runningScript;
    private boolean isWindows;
    private boolean isSourceWindows;
    /**
     * Maps an instance name to its bitness; is32BitInstance looks it up using the current instance
     * field as the key.
     */
    private Map<String, INSTANCE_TYPE> instances;
    private CONNECTION_TYPE connectionType;
    private FlrConstants.APP_TYPE applicationType;
    private List<String> databaseList;
    private String snapshotId;
    /**
     * Boxed, but the constructor and both setters keep these non-null, which the unboxing in
     * isCreateSnapshot and isRevertSnapshot relies on.
     */
    private Boolean createSnapshot;
    private Boolean revertSnapshot;
    private boolean snapshotPowerOn;
    private CredentialDto cifsCredentials;

    public enum INSTANCE_TYPE {
        X64, X86
    }

    public enum CONNECTION_TYPE {
        VM, IP, TRANSPORTER
    }

    private boolean runCleanupOnFailures = false;
    /**
     * Prerequisite checks are on by default; the other three flags start off, checkService through
     * Java's default false.
     */
    private boolean checkPrerequisites = true;
    private boolean tryInstallAgentLinux = false;
    private boolean checkService;

    /**
     * Delegates with a null uuid so the collections and snapshot flags get the same initialisation
     * as the other constructor.
     */
    public AgentSessionContext() {
        this(null);
    }

    /**
     * Sets both snapshot flags to false here, before any setter runs, so the snapshot getters
     * never unbox null.
     */
    public AgentSessionContext(String uuid) {
        this.uuid = uuid;
        this.databaseInfoMap = new HashMap<>();
        this.instances = new HashMap<>();
        this.createSnapshot = false;
        this.revertSnapshot = false;
        this.databaseList = new ArrayList<>();
    }

    @Override
    protected AgentSessionContext me() {
        return this;
    }

    public String getVid() {
        return vid;
    }

    public AgentSessionContext setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public AgentSessionContext setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public AgentSessionContext setPort(Integer port) {
        this.port = port;
        return this;
    }

    public CredentialDto getCredential() {
        return credential;
    }

    public AgentSessionContext setCredential(CredentialDto credential) {
        this.credential = credential;
        return this;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public AgentSessionContext setHostInfo(HostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }

    public VirtualMountSessionContext getVirtualMountSessionContext() {
        return virtualMountSessionContext;
    }

    public AgentSessionContext setVirtualMountSessionContext(VirtualMountSessionContext virtualMountSessionContext) {
        this.virtualMountSessionContext = virtualMountSessionContext;
        return this;
    }

    public String getInstance() {
        return instance;
    }

    public AgentSessionContext setInstance(String instance) {
        this.instance = instance;
        return this;
    }

    /**
     * A later call with the same path replaces the earlier entry.
     */
    public void addDatabaseInfo(String path, DatabaseInfo info) {
        databaseInfoMap.put(path, info);
    }

    public DatabaseInfo getDatabaseInfo(String path) {
        return databaseInfoMap.get(path);
    }

    /**
     * Tests the value, not the key, so a path stored with a null DatabaseInfo counts as absent.
     */
    public boolean hasDatabaseInfo(String path) {
        return databaseInfoMap.get(path) != null;
    }

    /**
     * Recovery has no flag of its own here; it is reported through the base class's
     * prolongable-operation state.
     */
    public boolean isRecoveryInProgress() {
        return isProlongableOperationInProgress();
    }

    public ReportObjectCreatedRequest getAgentVolatileObject() {
        return agentVolatileObject;
    }

    public AgentSessionContext setAgentVolatileObject(ReportObjectCreatedRequest agentVolatileObject) {
        this.agentVolatileObject = agentVolatileObject;
        return this;
    }

    public ReportObjectCreatedRequest getMountedTargetsVolatileObject() {
        return mountedTargetsVolatileObject;
    }

    public AgentSessionContext setMountedTargetsVolatileObject(
            ReportObjectCreatedRequest mountedTargetsVolatileObject) {
        this.mountedTargetsVolatileObject = mountedTargetsVolatileObject;
        return this;
    }

    public boolean isRunningScript() {
        return runningScript;
    }

    public AgentSessionContext setRunningScript(boolean runningScript) {
        this.runningScript = runningScript;
        return this;
    }

    public boolean isWindows() {
        return isWindows;
    }

    public AgentSessionContext setWindows(boolean isWindows) {
        this.isWindows = isWindows;
        return this;
    }

    public boolean isSourceWindows() {
        return isSourceWindows;
    }

    public AgentSessionContext setSourceWindows(boolean sourceWindows) {
        isSourceWindows = sourceWindows;
        return this;
    }

    public String getTransporterVid() {
        return transporterVid;
    }

    public AgentSessionContext setTransporterVid(String transporterVid) {
        this.transporterVid = transporterVid;
        return this;
    }

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }

    public AgentSessionContext setTransporterHost(TransporterHost transporterHost) {
        this.transporterHost = transporterHost;
        return this;
    }

    /**
     * True only when the current instance name maps to X86; e.g. instance "SQL1" added as X64, or
     * never added, gives false, as does a null instance unless a null key was added.
     */
    public boolean is32BitInstance() {
        return INSTANCE_TYPE.X86 == instances.get(this.instance);
    }

    public void addInstance(String instance, INSTANCE_TYPE type) {
        instances.put(instance, type);
    }

    @Override
    public FlrConstants.APP_TYPE getApplicationType() {
        return applicationType;
    }

    @Override
    public AgentSessionContext setApplicationType(FlrConstants.APP_TYPE applicationType) {
        this.applicationType = applicationType;
        return this;
    }

    public CONNECTION_TYPE getConnectionType() {
        return connectionType;
    }

    public AgentSessionContext setConnectionType(CONNECTION_TYPE connectionType) {
        this.connectionType = connectionType;
        return this;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public AgentSessionContext setSnapshotId(String snapshotId) {
        this.snapshotId = snapshotId;
        return this;
    }

    public boolean isCreateSnapshot() {
        return createSnapshot;
    }

    /**
     * A null argument is stored as false, so isCreateSnapshot's unboxing cannot throw.
     */
    public AgentSessionContext setCreateSnapshot(Boolean createSnapshot) {

        if (Objects.isNull(createSnapshot)) {
            createSnapshot = false;
        }

        this.createSnapshot = createSnapshot;
        return this;
    }

    /**
     * Revert is reported only when all three hold: create is on, revert is on and a snapshot id is
     * set; e.g. revert true with create false, or with a null id, returns false.
     */
    public Boolean isRevertSnapshot() {
        return this.createSnapshot && this.revertSnapshot && this.snapshotId != null;
    }

    /**
     * Null is coerced to false as in setCreateSnapshot, because isRevertSnapshot unboxes this
     * field.
     */
    public AgentSessionContext setRevertSnapshot(Boolean revertSnapshot) {

        if (Objects.isNull(revertSnapshot)) {
            revertSnapshot = false;
        }

        this.revertSnapshot = revertSnapshot;
        return this;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean isSnapshotPowerOn() {
        return snapshotPowerOn;
    }

    public AgentSessionContext setSnapshotPowerOn(boolean snapshotPowerOn) {
        this.snapshotPowerOn = snapshotPowerOn;
        return this;
    }

    /**
     * Exact string match against the list, unlike the prefix test in isPathInList.
     */
    public boolean isDatabaseInList(String databasePath) {
        return this.databaseList.contains(databasePath);
    }

    /**
     * No duplicate check; the same path can be added more than once.
     */
    public void addDatabasePath(String databasePath) {
        this.databaseList.add(databasePath);
    }

    /**
     * Prefix match: true if path starts with any stored entry, e.g. stored "/data/db1" matches
     * "/data/db1/log.ldf"; an empty list gives false, and a null path throws NullPointerException
     * once the list has an entry.
     */
    public boolean isPathInList(String path) {

        for (String database : databaseList) {
            if (path.startsWith(database)) {
                return true;
            }
        }

        return false;
    }

    public CredentialDto getCifsCredentials() {
        return cifsCredentials;
    }

    /**
     * Returns nothing, so unlike most setters here it cannot be chained.
     */
    public void setCifsCredentials(CredentialDto cifsCredentials) {
        this.cifsCredentials = cifsCredentials;
    }

    public boolean isRunCleanupOnFailures() {
        return runCleanupOnFailures;
    }

    public AgentSessionContext setRunCleanupOnFailures(boolean runCleanupOnFailures) {
        this.runCleanupOnFailures = runCleanupOnFailures;
        return this;
    }

    public boolean isCheckPrerequisites() {
        return checkPrerequisites;
    }

    public AgentSessionContext setCheckPrerequisites(boolean checkPrerequisites) {
        this.checkPrerequisites = checkPrerequisites;
        return this;
    }

    public boolean isTryInstallAgentLinux() {
        return tryInstallAgentLinux;
    }

    public AgentSessionContext setTryInstallAgentLinux(boolean tryInstallAgentLinux) {
        this.tryInstallAgentLinux = tryInstallAgentLinux;
        return this;
    }

	public boolean isCheckService() {
		return checkService;
	}

	public AgentSessionContext setCheckService(boolean checkService) {
		this.checkService = checkService;
		return this;
	}
}
