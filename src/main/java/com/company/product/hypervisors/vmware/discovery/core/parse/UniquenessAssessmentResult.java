/*
 * Carries the outcome of a uniqueness check on a VC or ESX: the verdict, the foreign discovery
 * item in the case of a duplicate, the datacenters and host identities found, and the standalone
 * hosts to merge. Fields are set only in the constructor.
 */
package com.company.product.hypervisors.vmware.discovery.core.parse;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxIdentityInfo;
import com.vmware.vim25.mo.Datacenter;

import java.util.List;
import java.util.Map;

public class UniquenessAssessmentResult {

    /**
     * NOTHING_FOUND means the server is not yet known, MATCH_FOUND means it is known under the
     * same discovery item, and DUPLICATE_FOUND means it is known under another one.
     */
    public static enum RESULT {
        NOTHING_FOUND, MATCH_FOUND, DUPLICATE_FOUND;
    }

    private RESULT result;
    /**
     * The discovery item that already owns the server; the detector leaves it null unless the
     * result is DUPLICATE_FOUND.
     */
    private VmwareDiscoveryItem existingDi;
    private List<Datacenter> datacenters;
    /**
     * Standalone ESX-es of another discovery item found while inspecting VC
     */
    private Map<String/* morId */, EsxMergeInfo> standaloneEsxToMergeMap;

    /**
     * Identity info of each host found under all datacenters of the inventory.
     */
    private Map<String/* morId */, EsxIdentityInfo/* all ESX-es found */> allHosts;

    public UniquenessAssessmentResult(RESULT result, VmwareDiscoveryItem existingDi,
            Map<String/* morId */, EsxMergeInfo> standaloneEsxToMergeMap,
            List<Datacenter> datacenters,
            Map<String/* morId */, EsxIdentityInfo> allHosts) {
        this.result = result;
        this.existingDi = existingDi;
        this.standaloneEsxToMergeMap = standaloneEsxToMergeMap;
        this.datacenters = datacenters;
        this.allHosts = allHosts;
    }

    public VmwareDiscoveryItem getExistingDi() {
        return existingDi;
    }

    public Map<String/* morId */, EsxIdentityInfo> getAllHosts() {
        return allHosts;
    }

    public List<Datacenter> getDatacenters() {
        return datacenters;
    }

    public Map<String/* morId */, EsxMergeInfo> getStandaloneEsxToMergeMap() {
        return standaloneEsxToMergeMap;
    }

    public RESULT getResult() {
        return result;
    }

}
