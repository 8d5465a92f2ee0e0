/*
 * Provides the MS SQL search for virtual mount sessions as a Spring component. Its search ignores
 * both the session context and the request and always returns an empty item array.
 */
package com.company.product.services.rts.mssql.core;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchRequest;
import com.company.product.services.rts.rts.core.model.VirtualMountContextSearcher;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;

import org.springframework.stereotype.Component;

@Component
public class MsSqlSearcher implements VirtualMountContextSearcher {

	@Override
	public NamedRestorableItem[] executeSearch(VirtualMountSessionContext virtualMountSessionContext,
			VirtualMountSearchRequest virtualMountSearchRequest) {
		return new NamedRestorableItem[0];
	}

}
