/*
 * Answers a virtual mount search with Exchange items, delegating to
 * ExchangeService.getItemListDescriptor and flattening the descriptor's item list into an array.
 */
package com.company.product.services.rts.exchange.core;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchRequest;
import com.company.product.services.rts.rts.core.model.VirtualMountContextSearcher;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;

import org.springframework.stereotype.Component;

@Component
public class ExchangeItemSearcher extends BaseExchangeSearcher implements VirtualMountContextSearcher {

    @Override
    public NamedRestorableItem[] executeSearch(VirtualMountSessionContext virtualMountSessionContext, VirtualMountSearchRequest virtualMountSearchRequest) {
        // Paging always starts at 0, the request path is used as the EDB path, and the request's
        // token is passed in the search condition position.
        return exchangeService.getItemListDescriptor(virtualMountSessionContext, virtualMountSearchRequest.getPath(), 0,
                virtualMountSearchRequest.getLimit(), virtualMountSearchRequest.getToken())
                .getItems().toArray(new NamedRestorableItem[0]);
    }
}
