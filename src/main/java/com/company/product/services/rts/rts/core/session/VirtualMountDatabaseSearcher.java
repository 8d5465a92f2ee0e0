/*
 * Runs a file search for a virtual mount session by passing that session's agent context, the
 * mount mapping, paths and extensions set through the setters, and the request token to
 * UtilityService.searchFiles. The setters have to be called before a search; otherwise the search
 * receives null for that argument.
 */
package com.company.product.services.rts.rts.core.session;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchRequest;
import com.company.product.services.rts.rts.core.UtilityService;
import com.company.product.services.rts.rts.core.model.VirtualMountContextSearcher;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VirtualMountDatabaseSearcher implements VirtualMountContextSearcher {
	@Autowired
	private UtilityService utilityService;

	private Map<String, String> mountMapping;
	private List<String> paths;
	private List<String> extensions;

	public void setMountMapping(Map<String, String> mountMapping) {
		this.mountMapping = mountMapping;
	}

	public void setPaths(List<String> paths) {
		this.paths = paths;
	}

	public void setExtensions(List<String> extensions) {
		this.extensions = extensions;
	}

	@Override
	public NamedRestorableItem[] executeSearch(VirtualMountSessionContext virtualMountSessionContext,
			VirtualMountSearchRequest virtualMountSearchRequest) {
		// Casting through Object compiles whatever type searchFiles returns; if the result is not
		// a NamedRestorableItem array, a ClassCastException is thrown at runtime.
		return (NamedRestorableItem[]) (Object) utilityService.searchFiles(virtualMountSessionContext.getAgentSessionContext(),
				mountMapping, paths, extensions, virtualMountSearchRequest.getToken());
	}

}
