/*
 * Read-only lookups of stored mailboxes by tenant, by type group, or by tenant plus Graph id, and
 * the sum of a tenant's mailbox sizes. All of them run through GenericResolver queries by
 * attribute.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lookups of the stored mailboxes of a tenant.
 */
@Service
public class ExchangeMailboxService {

    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true)
    public List<ExchangeMailbox> getByDiscoveryItem(Office365DiscoveryItem di) {
        // Returns every mailbox whose discoveryItem is the given tenant, whatever its type group.
        return gr.getMultipleByAttribute(ExchangeMailbox.class, null, "discoveryItem", di);
    }

    @Transactional(readOnly = true)
    public List<ExchangeMailbox> getByTypeGroup(Office365TypeGroup typeGroup) {
        return gr.getMultipleByAttribute(ExchangeMailbox.class, null, "office365TypeGroup", typeGroup);
    }

    /**
     * Finds the one mailbox with this Graph id in this tenant. Any failure of the lookup is
     * rethrown wrapped in Office365DiscoveryServiceException.
     */
    @Transactional(readOnly = true)
    public ExchangeMailbox getByDiscoveryItemAndGuid(Office365DiscoveryItem di, String guid) throws Office365DiscoveryServiceException {
        try {
            return gr.getSingleByAttribute(ExchangeMailbox.class, null, "discoveryItem", di, "guid", guid);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * The summed size of the account's mailboxes; mailboxes of unknown size count as empty.
     */
    @Transactional(readOnly = true)
    public long getMailboxesSize(Office365DiscoveryItem di) {
        // Sizes 10, null and 5 give 10 + 0 + 5 = 15, and a tenant without mailboxes gives 0.
        return getByDiscoveryItem(di).stream().mapToLong(mailbox -> mailbox.getSize() == null ? 0 : mailbox.getSize()).sum();
    }
}
