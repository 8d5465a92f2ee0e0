/*
 * Deletes every IoFilter record whose cluster is the given cluster. The filters are loaded without
 * a restriction and then removed as one collection. Any failure, unchecked ones included, comes
 * back as IOFilterServiceException with the original as its cause.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.IoFilter;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.IOFilterServiceException;
import com.company.product.services.core.dao.GenericResolver;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The I/O filters stored for clusters.
 */
@Service
public class IOFilterService {

    @Autowired
    private GenericResolver gr;

    public void remove(Cluster cluster) throws IOFilterServiceException {
        try {
            gr.remove(gr.getMultipleByAttribute(IoFilter.class, null, "cluster", cluster));
        } catch (Throwable t) {
            throw new IOFilterServiceException(t);
        }
    }
}
