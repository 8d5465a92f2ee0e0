/*
 * Supplies the Teams application's restore settings: a map from eight float type codes to the
 * team, drive, folder, tab and chat-message classes, four container classes, and empty extension
 * and download-option lists. sortListResult sorts an item array in place. It picks the comparison
 * from the runtime types of each pair, checked in order: TeamItem and TeamChannelTabItem pairs by
 * name, TeamChatMessageItem pairs by modified value ascending, and DriveItem pairs folders first,
 * then by name ignoring case. Any other pairing compares as equal. Search names resolve through
 * the Exchange search-attribute enum, and the list-filter query throws
 * FeatureNotSupportedException.
 */
package com.company.product.services.flr.core.integration;

import com.company.product.api.plugin.features.olr.OlrSearchAttribute;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.o365team.TeamChannelTabItem;
import com.company.product.api.plugin.features.olr.o365team.TeamChatMessageItem;
import com.company.product.api.plugin.features.olr.o365team.TeamItem;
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

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.stereotype.Service;

@Service
public class Office365TeamsRecoveryIntegration implements RecoveryIntegration {
	
	@Override
	public List<String> getSupportedAppDbExtensions() {
		return Collections.emptyList();
	}

	@Override
	public Map<Float, Class> getTypeToClassMapping() {
		// Codes 61 and 62 both map to DriveItem, and 101 and 102 both map to Folder, so distinct
		// codes can resolve to the same class.
		return CollectionUtils.map(100.0f, TeamItem.class, 60.0f, Drive.class, 61.0f, DriveItem.class, 62.0f, DriveItem.class, 
									101.0f, Folder.class, 102.0f, Folder.class, 103.0f, TeamChannelTabItem.class, 104.0f, TeamChatMessageItem.class);
	}

	@Override
	public List<Class> getContainerClasses() {
		return CollectionUtils.arl(Folder.class, TeamItem.class, Drive.class, DriveItem.class);
	}

	@Override
	public FlrConstants.APP_TYPE getType() {
		return FlrConstants.APP_TYPE.O365_TEAMS;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public void sortListResult(ApplicationItem[] items) {
		if(items == null || items.length  == 0) {
			return;
		}
		Arrays.sort(items, (f1, f2) -> {
				//compare teamitems by name
				if(f1 instanceof TeamItem && f2 instanceof TeamItem) {
					// ObjectUtils.compare puts a null name before any non-null name, and unlike
					// the DriveItem branch this comparison is case-sensitive.
					return ObjectUtils.compare(f1.getName(), f2.getName());
				}
				//compare TeamChannelTabItem by name
				if(f1 instanceof TeamChannelTabItem && f2 instanceof TeamChannelTabItem) {
					return ObjectUtils.compare(f1.getName(), f2.getName());
				}
				//compare TeamChatMessageItem by modified
				if(f1 instanceof TeamChatMessageItem && f2 instanceof TeamChatMessageItem) {
					TeamChatMessageItem f1Item = (TeamChatMessageItem) f1;
					TeamChatMessageItem f2Item = (TeamChatMessageItem) f2;
					// Ascending order, so the message with the earlier modified value sorts first;
					// a null modified value sorts before any non-null one.
					return ObjectUtils.compare(f1Item.getModified(), f2Item.getModified());
				}
				//compare driveitems: folders first, then by name
				if(f1 instanceof DriveItem && f2 instanceof DriveItem) {
					// Example: a folder against a file returns -1, so the folder comes first; two
					// folders fall through to a case-insensitive name comparison.
					boolean f1Folder = ((DriveItem)f1).getType() == DriveItem.TYPE.FOLDER;
					boolean f2Folder = ((DriveItem)f2).getType() == DriveItem.TYPE.FOLDER;
					if(f1Folder == f2Folder) {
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
		return Lang.get("services.olr.office365.teams.name");
	}

	@Override
	public FlrConstants.LIST_FILTER getListFilterByApp() {
		throw new FeatureNotSupportedException();
	}
}
