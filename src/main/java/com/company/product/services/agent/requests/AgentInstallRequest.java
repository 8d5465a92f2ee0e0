/*
 * Holds the options for installing an agent, built by chaining setters that each return the same
 * request. Callers read the flags that cover checking the service, deleting an existing install,
 * checking prerequisites, skipping retries and cleaning up after failures, along with the
 * credential, port and session context to use.
 */
package com.company.product.services.agent.requests;

import com.company.product.api.plugin.misc.Credential;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Accessors(chain = true)
@Getter
public class AgentInstallRequest {
    private Credential credential;
    private StopListener stopListener;
    /**
     * Left null when unset; getPort(Integer) supplies a fallback in that case.
     */
    private Integer port;
    /**
     * Only useCheckService starts true; the other flags start false, and appType starts as an
     * empty string rather than null.
     */
    private boolean useCheckService = true;
    private boolean deleteIfExists = false;
    private String appType = "";
    private boolean checkPrerequisites = false;
    private boolean skipRetries = false;
    private boolean runCleanupOnFailures = false;
    /**
     * The session context is passed through as given; this class neither creates nor checks it.
     */
    private AgentSessionContext context;

    public AgentInstallRequest() {
    }

    public boolean isSkipRetries() {
        return skipRetries;
    }

    /**
     * Setters return this so calls can be chained, e.g. new
     * AgentInstallRequest().setPort(22).setSkipRetries(true).
     */
    public AgentInstallRequest setSkipRetries(boolean skipRetries) {
        this.skipRetries = skipRetries;
        return this;
    }

    public Credential getCredential() {
        return credential;
    }

    public AgentInstallRequest setCredential(Credential credential) {
        this.credential = credential;
        return this;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public AgentInstallRequest setStopListener(StopListener stopListener) {
        this.stopListener = stopListener;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    /**
     * Returns the stored port when one was set, otherwise the given default; e.g. a null port with
     * a default of 22 yields 22, while a stored 2222 yields 2222 whatever the default.
     */
    public Integer getPort(Integer defaultPort) {
        if (Objects.nonNull(port)) return port;
        return defaultPort;
    }

    public AgentInstallRequest setPort(Integer port) {
        this.port = port;
        return this;
    }

    public boolean isUseCheckService() {
        return useCheckService;
    }

    public AgentInstallRequest setUseCheckService(boolean useCheckService) {
        this.useCheckService = useCheckService;
        return this;
    }

    public boolean isDeleteIfExists() {
        return deleteIfExists;
    }

    public AgentInstallRequest setDeleteIfExists(boolean deleteIfExists) {
        this.deleteIfExists = deleteIfExists;
        return this;
    }

    public String getAppType() {
        return appType;
    }

    public AgentInstallRequest setAppType(String appType) {
        this.appType = appType;
        return this;
    }

    public boolean isCheckPrerequisites() {
        return checkPrerequisites;
    }

    public AgentInstallRequest setCheckPrerequisites(boolean checkPrerequisites) {
        this.checkPrerequisites = checkPrerequisites;
        return this;
    }

    public boolean isRunCleanupOnFailures() {
        return runCleanupOnFailures;
    }

    public AgentInstallRequest setRunCleanupOnFailures(boolean runCleanupOnFailures) {
        this.runCleanupOnFailures = runCleanupOnFailures;
        return this;
    }

    public AgentSessionContext getContext() {
        return context;
    }

    public AgentInstallRequest setContext(AgentSessionContext context) {
        this.context = context;
        return this;
    }
}
