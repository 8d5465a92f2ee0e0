/*
 * Supplies the SharePoint application's restore settings: five float type codes all mapped to
 * SharePointItem, SharePointItem as the sole container class, and an empty extension list.
 * Download options and the list filter both come back as null. sortListResult sorts an item array
 * in place. SharePointItem pairs are ordered by type first, then list items by their Title field
 * and all others by name, both ignoring case. DriveItem pairs go folders first, then by name. Any
 * other pairing compares as equal.
 */
package com.company.product.services.flr.core.integration;

import com.company.product.api.plugin.features.olr.OlrSearchAttribute;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.onedrive.DriveItem;
import com.company.product.api.plugin.features.olr.sharepoint.SharePointItem;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.CollectionUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class SharePointRecoveryIntegration implements RecoveryIntegration {
	
	/**
	 * Key looked up in a list item's field map, so that list items sort by their title instead of
	 * their name.
	 */
	private static final String FIELD_NAME_TITLE = "Title";
	
	@Override
	public List<String> getSupportedAppDbExtensions() {
		return Collections.emptyList();
	}

	@Override
	public Map<Float, Class> getTypeToClassMapping() {
		return CollectionUtils.map(70.0f, SharePointItem.class, 71.0f, SharePointItem.class, 
									72.0f, SharePointItem.class, 73.0f, SharePointItem.class,
									74.0f, SharePointItem.class);
	}

	@Override
	public List<Class> getContainerClasses() {
		return CollectionUtils.arl(SharePointItem.class);
	}

	@Override
	public FlrConstants.APP_TYPE getType() {
		return FlrConstants.APP_TYPE.SHARE_POINT;
	}

	@Override
	public OlrSearchAttribute getSearchAttribute(String name) {
		return ExchangeConstants.SEARCH_ATTRIBUTE.valueOf(name);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public void sortListResult(ApplicationItem[] items) {
		if(items == null || items.length  == 0) {
			return;
		}
		Arrays.sort(items, (f1, f2) -> {
			if(f1 instanceof SharePointItem && f2 instanceof SharePointItem) {
				SharePointItem f1Item = (SharePointItem)f1;
				SharePointItem f2Item = (SharePointItem)f2;
				// Type is compared first, so items group by type before any title or name
				// comparison takes place.
				int typeCompare = f1Item.getType().compareTo(f2Item.getType());
				if(typeCompare != 0) {
					return typeCompare;
				} else {
					// Both types are equal at this point, so only f1 needs checking for LIST_ITEM;
					// the Title check, however, applies only to f1's fields.
					if(f1Item.getType().equals(SharePointItem.TYPE.LIST_ITEM) && f1Item.getFields().containsKey(FIELD_NAME_TITLE)) { 
						String title1 = (String) f1Item.getFields().get(FIELD_NAME_TITLE);
						String title2 = (String) f2Item.getFields().get(FIELD_NAME_TITLE);
						return title1.compareToIgnoreCase(title2);
					} else {
						// Reached for equal types other than LIST_ITEM, and for list items whose
						// fields lack a Title entry.
						return f1.getName().compareToIgnoreCase(f2.getName());
					}
				}
			} else if(f1 instanceof DriveItem && f2 instanceof DriveItem) {
				boolean f1Folder = ((DriveItem)f1).getType() == DriveItem.TYPE.FOLDER;
				boolean f2Folder = ((DriveItem)f2).getType() == DriveItem.TYPE.FOLDER;
				if(f1Folder == f2Folder) {
					return f1.getName().compareToIgnoreCase(f2.getName());
				} else {
					// Example: a folder against a file returns -1, so the folder comes before the
					// file regardless of names.
					return f1Folder? -1 : 1;
				}
			}
			return 0;
		});
}

	@Override
	public List<? extends OlrDownloadRequest.DownloadOption> convertSupportedOptions(Map<String, String> options) {
		return null;
	}

	@Override
	public String getApplicationTypeEventDisplayName() {
		return Lang.get("services.olr.share.point.name");
	}

	@Override
	public FlrConstants.LIST_FILTER getListFilterByApp() {
		return null;
	}
}
