/*
 * Supplies the group application's restore settings, mostly as fixed values: an empty extension
 * list, a map that sends each of six float type codes to BaseItem, BaseItem as the single
 * container class, and an empty download-option list. The only logic is sortListResult, which
 * sorts an item array in place. Its comparator orders DriveItem pairs folders first and then by
 * name ignoring case, and Email pairs newest timestamp first. Any other pairing compares as equal.
 * Search attribute names resolve through the Exchange search-attribute enum, and the list-filter
 * query throws FeatureNotSupportedException.
 */
package com.company.product.services.flr.core.integration;

import com.company.product.api.plugin.features.olr.OlrSearchAttribute;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;
import com.company.product.api.plugin.features.olr.exchange.model.Email;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.model.BaseItem;
import com.company.product.api.plugin.features.olr.onedrive.DriveItem;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.CollectionUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.stereotype.Service;

@Service
public class Office365GroupRecoveryIntegration implements RecoveryIntegration {

	@Override
	public List<String> getSupportedAppDbExtensions() {
		return Collections.emptyList();
	}

	@Override
	public Map<Float, Class> getTypeToClassMapping() {
		// Every code maps to the same BaseItem class, so a lookup by any of these six codes yields
		// the same result.
		return CollectionUtils.map(80.0f, BaseItem.class, 81.0f, BaseItem.class, 82.0f, BaseItem.class, 90.0f, BaseItem.class, 91.0f, BaseItem.class, 92.0f, BaseItem.class);
	}

	@Override
	public List<Class> getContainerClasses() {
		return CollectionUtils.arl(BaseItem.class);
	}

	@Override
	public FlrConstants.APP_TYPE getType() {
		return FlrConstants.APP_TYPE.O365_GROUP;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public void sortListResult(ApplicationItem[] items) {
		if(items == null || items.length  == 0) {
			return;
		}
		// The caller's array is reordered directly and nothing is returned, so callers see the new
		// order in the array they passed in.
		Arrays.sort(items, (f1, f2) -> {
				//compare driveitems: folders first, then by name
				if(f1 instanceof DriveItem && f2 instanceof DriveItem) {
					boolean f1Folder = ((DriveItem)f1).getType() == DriveItem.TYPE.FOLDER;
					boolean f2Folder = ((DriveItem)f2).getType() == DriveItem.TYPE.FOLDER;
					if(f1Folder == f2Folder) {
						return f1.getName().compareToIgnoreCase(f2.getName());
					} else {
						// Example: a folder f1 against a file f2 gives -1, so the folder comes
						// first whatever the two names are.
						return f1Folder? -1 : 1;
					}
				} else if(f1 instanceof Email && f2 instanceof Email) {
					//compare emails by timestamp, newest first
					return ObjectUtils.compare(((Email)f2).getTimestamp(), ((Email)f1).getTimestamp());
				}
				return 0;
			});
	}

	@Override
	public OlrSearchAttribute getSearchAttribute(String name) {
		// Enum.valueOf throws IllegalArgumentException for a name that is not a constant and
		// NullPointerException for null.
		return ExchangeConstants.SEARCH_ATTRIBUTE.valueOf(name);
	}

	@Override
	public List<? extends OlrDownloadRequest.DownloadOption> convertSupportedOptions(Map<String, String> options) {
		return Collections.emptyList();
	}

	@Override
	public String getApplicationTypeEventDisplayName() {
		return Lang.get("services.olr.office365.group.name");
	}

	@Override
	public FlrConstants.LIST_FILTER getListFilterByApp() {
		// Every call throws, so callers cannot obtain a list filter for this application.
		throw new FeatureNotSupportedException();
	}
}
