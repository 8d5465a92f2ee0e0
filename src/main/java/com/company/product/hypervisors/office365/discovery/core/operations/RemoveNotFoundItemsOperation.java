/*
 * Removes items that discovery planned for removal, one Office 365 type at a time. The planned map
 * holds a set of ids for each type. The public removeItems walks the types in a fixed order:
 * folders before mailboxes, channels before teams, and type groups last. For each type, the
 * private overload looks up that type's ids, logs a warning listing them, and passes them to
 * gr.remove with the matching model class. A failure for one type is logged, and the remaining
 * types are still processed.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeFolder;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveNotFoundItemsOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.util.logging.core.CustomOptions;

import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component("Office365RemoveNotFoundItemsOperation")
public class RemoveNotFoundItemsOperation extends AbstractRemoveNotFoundItemsOperation {

	/**
	 * Each call passes the type key together with the model class whose ids it holds. Changing the
	 * order changes which records are handled first, for example folders before the mailboxes that
	 * own them.
	 */
	@Override
	public void removeItems(DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) throws Office365DiscoveryServiceException {
		try {
			removeItems(di, plannedForRemoval, Office365Constants.TYPE.OFFICE365_EXCHANGE_FOLDER, ExchangeFolder.class);
			removeItems(di, plannedForRemoval, Office365Constants.TYPE.OFFICE365_EXCHANGE_MAILBOX, ExchangeMailbox.class);
			removeItems(di, plannedForRemoval, Office365Constants.TYPE.OFFICE365_ONE_DRIVE, OneDrive.class);
			removeItems(di, plannedForRemoval, Office365Constants.TYPE.OFFICE365_TEAM_CHANNEL, TeamChannel.class);
			removeItems(di, plannedForRemoval, Office365Constants.TYPE.OFFICE365_TEAM, Team.class);
			removeItems(di, plannedForRemoval, Office365Constants.TYPE.OFFICE365_SHARE_POINT, SharePoint.class);
			removeItems(di, plannedForRemoval, Office365Constants.TYPE.OFFICE365_TYPE_GROUP, Office365TypeGroup.class);
			
		} catch (Throwable t) {
			// The helper already catches failures from gr.remove, so this only wraps errors raised
			// outside that call, such as from the map lookup or the warning log.
			throw new Office365DiscoveryServiceException(t);
		}
	}
	
	
	
	/**
	 * A type missing from the map or mapped to an empty set is skipped with no log entry and no
	 * removal call.
	 */
	private void removeItems(DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval, Office365Constants.TYPE type, Class<? extends Identifiable> clazz) {
		Set<Long> idList = plannedForRemoval.get(type);
		if (idList != null && !idList.isEmpty()) {
			// Logs a warning prefixed by the discovery item, with the ids to be removed, before
			// the removal call.
			alerter.l7warn(CustomOptions.prefixedBy(di), "office365.services.discovery.ict.about.to.remove", idList.toString());
			try {
				gr.remove(clazz, idList);
			} catch (Throwable e) {
				// The error is only logged, not rethrown, so a failure for one type never stops
				// the types after it.
				alerter.error(e);
			}
		}
	}

}
