/*
 * Gathers the inputs for creating an agent: target address and port, credential, transporter host
 * and identifiers, application type, snapshot choice and four behaviour switches. Every setter
 * returns the same instance, so a request is built by chaining, e.g. new
 * CreateAgentRequest().setIpAddress(ip).setPort(p). Nothing is validated here, and boxed fields
 * stay null until set.
 */
package com.company.product.services.rts.rts.core.call;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class CreateAgentRequest extends AsyncSupportedRequest {

    private String               userSessionId;
    private String               vid;
    private TransporterHost      transporterHost;
    private CredentialDto        credential;
    private String               ipAddress;
    private Integer              port;
    /**
     * Boxed like port and createSnapshot, so an unset value is null rather than false;
     * getSourceWindows returns it as is.
     */
    private Boolean              isSourceWindows;
    private String               transporterVid;
    private Boolean              createSnapshot;
    /**
     * Uses the same FlrConstants.APP_TYPE as VirtualMountRequest's appType, so a value can be
     * passed from one request to the other unchanged.
     */
    private FlrConstants.APP_TYPE appType;

    /**
     * The four primitive switches have fixed defaults: cleanup on failure and the Linux agent
     * install start off, while the prerequisite and service checks start on. A request that never
     * calls their setters therefore runs both checks and neither optional step.
     */
    private boolean runCleanupOnFailures   = false;
    private boolean checkPrerequisites     = true;
    private boolean tryInstallAgentLinux   = false;
    private boolean checkService           = true;

    public String getVid() {
        return vid;
    }

    public CreateAgentRequest setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public CredentialDto getCredential() {
        return credential;
    }

    public CreateAgentRequest setCredential(CredentialDto credential) {
        this.credential = credential;
        return this;
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    public CreateAgentRequest setUserSessionId(String userSessionId) {
        this.userSessionId = userSessionId;
        return this;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public CreateAgentRequest setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public CreateAgentRequest setPort(Integer port) {
        this.port = port;
        return this;
    }

    /**
     * The getter name drops the field's "is"; a null here unboxed into a boolean throws
     * NullPointerException.
     */
    public Boolean getSourceWindows() {
        return isSourceWindows;
    }

    public CreateAgentRequest setSourceWindows(Boolean sourceWindows) {
        isSourceWindows = sourceWindows;
        return this;
    }

    public String getTransporterVid() {
        return transporterVid;
    }

    public CreateAgentRequest setTransporterVid(String transporterVid) {
        this.transporterVid = transporterVid;
        return this;
    }

    /**
     * Null when never set, which is distinct from an explicit false.
     */
    public Boolean getCreateSnapshot() {
        return createSnapshot;
    }

    public CreateAgentRequest setCreateSnapshot(Boolean createSnapshot) {
        this.createSnapshot = createSnapshot;
        return this;
    }

    public FlrConstants.APP_TYPE getAppType() {
        return appType;
    }

    public CreateAgentRequest setAppType(FlrConstants.APP_TYPE appType) {
        this.appType = appType;
        return this;
    }

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }

    public CreateAgentRequest setTransporterHost(TransporterHost transporterHost) {
        this.transporterHost = transporterHost;
        return this;
    }

    public boolean isRunCleanupOnFailures() {
        return runCleanupOnFailures;
    }

    public CreateAgentRequest setRunCleanupOnFailures(boolean runCleanupOnFailures) {
        this.runCleanupOnFailures = runCleanupOnFailures;
        return this;
    }

    public boolean isCheckPrerequisites() {
        return checkPrerequisites;
    }

    public CreateAgentRequest setCheckPrerequisites(boolean checkPrerequisites) {
        this.checkPrerequisites = checkPrerequisites;
        return this;
    }

    public boolean isTryInstallAgentLinux() {
        return tryInstallAgentLinux;
    }

    public CreateAgentRequest setTryInstallAgentLinux(boolean tryInstallAgentLinux) {
        this.tryInstallAgentLinux = tryInstallAgentLinux;
        return this;
    }

    public boolean isCheckService() {
        return checkService;
    }

    public CreateAgentRequest setCheckService(boolean checkService) {
        this.checkService = checkService;
        return this;
    }

    @Override
    public String toString() {
        // Prints only the session id, IP address, application type and service check. The vid,
        // port, credential, transporter details and the other switches do not appear, so any log
        // line built from this string lacks them.
        return "CreateAgentRequest{" +
                "userSessionId='" + userSessionId + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", appType=" + appType +
                ", checkService=" + checkService +
                '}';
    }
}
