/*
 * Contract for running a search request against a virtual mount session and returning the matching
 * restorable items as an array.
 */
package com.company.product.services.rts.rts.core.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchRequest;

public interface VirtualMountContextSearcher {

    NamedRestorableItem[] executeSearch(VirtualMountSessionContext sessionContext, VirtualMountSearchRequest searchRequest);
}
