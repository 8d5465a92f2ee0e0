/*
 * Declares what restore services ask of each application: type-code-to-class mapping, container
 * classes, app type, search attributes, result sorting, download options, display name and list
 * filter. sortListResult returns void, so implementations reorder the caller's array in place.
 */
package com.company.product.services.flr.core.integration;

import com.company.product.api.plugin.features.olr.OlrSearchAttribute;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.services.flr.FlrConstants;

import java.util.List;
import java.util.Map;

/**
 * Application-specific integration used by the restore services.
 */
public interface RecoveryIntegration {

	public List<String> getSupportedAppDbExtensions();

	public Map<Float, Class> getTypeToClassMapping();

	public List<Class> getContainerClasses();

	public FlrConstants.APP_TYPE getType();

	public OlrSearchAttribute getSearchAttribute(String name);

	public void sortListResult(ApplicationItem[] listItems);

	public List<? extends OlrDownloadRequest.DownloadOption> convertSupportedOptions(Map<String, String> options);
	
	public String getApplicationTypeEventDisplayName();

	public FlrConstants.LIST_FILTER getListFilterByApp();
	
}
