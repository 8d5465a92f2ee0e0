/*
 * Answers a virtual mount search with the mailboxes of one Exchange database, delegating to
 * ExchangeService.getMailboxes.
 */
package com.company.product.services.rts.exchange.core;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchRequest;
import com.company.product.services.rts.rts.core.model.VirtualMountContextSearcher;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;

import org.springframework.stereotype.Component;

@Component
public class ExchangeMailboxSearcher extends BaseExchangeSearcher implements VirtualMountContextSearcher {

    @Override
    public NamedRestorableItem[] executeSearch(VirtualMountSessionContext virtualMountSessionContext, VirtualMountSearchRequest virtualMountSearchRequest) {
        // The request path is used as the EDB path, the token is passed straight through, and only
        // the agent part of the session context is used.
        return exchangeService.getMailboxes(virtualMountSessionContext.getAgentSessionContext(), virtualMountSearchRequest.getPath(), virtualMountSearchRequest.getToken())
                .toArray(new NamedRestorableItem[0]);
    }
}
