/*
 * Reads NAS file shares through GenericResolver in read-only transactions and holds no state of
 * its own. One lookup finds the share recorded for a discovery item. The other walks from a share
 * back through its discovery item to the transporter host.
 */
package com.company.product.hypervisors.nas.discovery.core.services;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lookups of the file shares of NAS discovery items.
 */
@Service
public class NasFileShareService {

    /**
     * The only collaborator; both lookups go through it.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * The share of the discovery item, or null before its first discovery.
     */
    @Transactional(readOnly = true)
    public NasFileShare getByDiscoveryItem(NasDiscoveryItem di) {
        return gr.getSingleByAttribute(NasFileShare.class, null, "discoveryItem", di);
    }

    /**
     * The transporter that mounts the share: the one of its discovery item.
     */
    @Transactional(readOnly = true)
    public TransporterHost getTransporter(NasFileShare fileShare) {
        // The share is reattached before its discovery item is read, so a share passed in from
        // another transaction can still be navigated.
        return gr.reattach(fileShare).getDiscoveryItem().getTransporterHost();
    }
}
