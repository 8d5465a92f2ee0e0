/*
 * Supplies the OneDrive application's restore settings: three float type codes mapped to Drive and
 * DriveItem, those two classes as containers, and empty extension and download-option lists.
 * sortListResult sorts an item array in place. Among DriveItem pairs, folders come before
 * non-folders and ties are ordered by name ignoring case; any other pairing compares as equal.
 * Search names resolve through the Exchange search-attribute enum, and the list-filter query
 * throws FeatureNotSupportedException.
 */
package com.company.product.services.flr.core.integration;

import com.company.product.api.plugin.features.olr.OlrSearchAttribute;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.onedrive.Drive;
import com.company.product.api.plugin.features.olr.onedrive.DriveItem;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.CollectionUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class OneDriveRecoveryIntegration implements RecoveryIntegration {

	@Override
	public List<String> getSupportedAppDbExtensions() {
		return Collections.emptyList();
	}

	@Override
	public Map<Float, Class> getTypeToClassMapping() {
		// Codes 61 and 62 both resolve to DriveItem, so the map has three keys but only two
		// distinct classes.
		return CollectionUtils.map(60.0f, Drive.class, 61.0f, DriveItem.class, 62.0f, DriveItem.class);
	}

	@Override
	public List<Class> getContainerClasses() {
		return CollectionUtils.arl(Drive.class, DriveItem.class);
	}

	@Override
	public FlrConstants.APP_TYPE getType() {
		return FlrConstants.APP_TYPE.ONE_DRIVE;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public void sortListResult(ApplicationItem[] items) {
		// A null array is ignored here rather than passed on to Arrays.sort, which would throw
		// NullPointerException.
		if(items == null || items.length  == 0) {
			return;
		}
		Arrays.sort(items, (f1, f2) -> {
				//compare driveitems: folders first, then by name
				if(f1 instanceof DriveItem && f2 instanceof DriveItem) {
					boolean f1Folder = ((DriveItem)f1).getType() == DriveItem.TYPE.FOLDER;
					boolean f2Folder = ((DriveItem)f2).getType() == DriveItem.TYPE.FOLDER;
					if(f1Folder == f2Folder) {
						// Example: the names "beta" and "Alpha" give a positive result, so "Alpha"
						// sorts first; names that differ only in case compare as equal.
						return f1.getName().compareToIgnoreCase(f2.getName());
					} else {
						return f1Folder? -1 : 1;
					}
				}
				return 0;
			});
	}

	@Override
	public OlrSearchAttribute getSearchAttribute(String name) {
		// Enum.valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException for null.
		return ExchangeConstants.SEARCH_ATTRIBUTE.valueOf(name);
	}

	@Override
	public List<? extends OlrDownloadRequest.DownloadOption> convertSupportedOptions(Map<String, String> options) {
		return Collections.emptyList();
	}

	@Override
	public String getApplicationTypeEventDisplayName() {
		return Lang.get("services.olr.one.drive.name");
	}

	@Override
	public FlrConstants.LIST_FILTER getListFilterByApp() {
		throw new FeatureNotSupportedException();
	}
}
