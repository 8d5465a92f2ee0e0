package com.company.product.hypervisors.vmware.discovery.core.merge;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.parse.EsxMergeInfo;

/**
 * Moves a standalone ESX host into a discovered vCenter. Every failure is reported as
 * StandaloneHostMergerException, which is checked because it extends Throwable.
 */
public interface StandaloneEsxHostMerger {

    /**
     * Merge Standalone Esx host to existing VirtualCenter
     * @param mergeInfo Merge info containing new esx
     * @param cluster Cluster to attach standalone esx
     * @param folder Folder to attach standalone esx
     * @param context context
     * @throws StandaloneHostMergerException
     */
    public void merge(EsxMergeInfo mergeInfo, Cluster cluster, Folder folder, DiscoveryContext context) throws StandaloneHostMergerException;
}
