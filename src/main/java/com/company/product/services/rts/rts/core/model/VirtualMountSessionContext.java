/*
 * Holds the state of one virtual-mount session: the mounted session, the agent context it is
 * linked to, an app-scan flag, an opening flag, the last list result and a pluggable searcher. Two
 * bounded access-ordered caches keep listing results by string key, one exposed through the base
 * class's getListResultCache and one for filesystem listings. Fields read across threads are
 * volatile; the setters for the session, agent context and app scan return this for chaining.
 */
package com.company.product.services.rts.rts.core.model;

import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.services.flr.core.model.AbstractFlrSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;

import java.util.LinkedHashMap;
import java.util.Map;

public class VirtualMountSessionContext extends AbstractFlrSessionContext<VirtualMountSessionContext> {

    private volatile VirtualMountSession virtualMountSession;
    private AgentSessionContext agentSessionContext;
    /**
     * Boxed and not initialised here, so getAppScan returns null until setAppScan is called.
     */
    private volatile Boolean appScan;
    private FlrSessionListResult virtualMountSessionListResult;
    private VirtualMountContextSearcher virtualMountContextSearcher;
    private volatile boolean isOpeningInProgress;
    // LRU caches keeping at most the 10 most recently accessed results
    private volatile Map<String, FlrSessionListResult> listResultCache =
            new LinkedHashMap<String, FlrSessionListResult>(10, 0.75f, true) {
                // With access order on (the true constructor argument), each get moves an entry to
                // the newest end, and this hook runs after every put; the put that makes an 11th
                // entry evicts the one read or written longest ago, leaving 10.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, FlrSessionListResult> eldest) {
                    return size() > 10;
                }
            };

    private volatile Map<String, FlrSessionListResult> listFilesystemResultCache =
            new LinkedHashMap<String, FlrSessionListResult>(10, 0.75f, true) {
                // Same bound and policy as the list cache; the maps are separate, so entries in
                // one never count toward the other's limit.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, FlrSessionListResult> eldest) {
                    return size() > 10;
                }
            };

    public FlrSessionListResult getVirtualMountSessionListResult() {
        return virtualMountSessionListResult;
    }

    public void setVirtualMountSessionListResult(FlrSessionListResult virtualMountSessionListResult) {
        this.virtualMountSessionListResult = virtualMountSessionListResult;
    }

    public VirtualMountSessionContext(String uuid) {
        this.uuid = uuid;
    }

    public VirtualMountContextSearcher getVirtualMountContextSearcher() {
        return virtualMountContextSearcher;
    }

    public void setVirtualMountContextSearcher(VirtualMountContextSearcher virtualMountContextSearcher) {
        this.virtualMountContextSearcher = virtualMountContextSearcher;
    }

    /**
     * Sets the searcher to null, so later callers of getVirtualMountContextSearcher must handle
     * null.
     */
    public void clearVirtualMountContextSearcher() {
        setVirtualMountContextSearcher(null);
    }

    @Override
    protected VirtualMountSessionContext me() {
        return this;
    }

    public VirtualMountSession getVirtualMountSession() {
        return virtualMountSession;
    }

    public VirtualMountSessionContext setVirtualMountSession(VirtualMountSession virtualMountSession) {
        this.virtualMountSession = virtualMountSession;
        return this;
    }

    @Override
    public Map<String, FlrSessionListResult> getListResultCache() {
        return listResultCache;
    }

    public AgentSessionContext getAgentSessionContext() {
        return agentSessionContext;
    }

    public VirtualMountSessionContext setAgentSessionContext(AgentSessionContext agentSessionContext) {
        this.agentSessionContext = agentSessionContext;
        return this;
    }

    @Override
    public Boolean getAppScan() {
        return appScan;
    }

    @Override
    public VirtualMountSessionContext setAppScan(Boolean appScan) {
        this.appScan = appScan;
        return this;
    }

    public Map<String, FlrSessionListResult> getListFilesystemResultCache() {
        return listFilesystemResultCache;
    }

    public boolean isOpeningInProgress() {
        return isOpeningInProgress;
    }

    public void setOpeningInProgress(boolean openingInProgress) {
        isOpeningInProgress = openingInProgress;
    }
}
