/*
 * Refreshes one Team record against Microsoft Graph and either re-runs team discovery for it or
 * records why that cannot happen. run builds a Graph service from the reattached team and logger
 * settings, checks whether the team's GUID still exists, and fetches it. A fetched team goes to
 * TeamService.discover together with the discovery item, its TEAM type group, the request's
 * mailbox type map and one shared timestamp. Otherwise markAs stamps the team with a condition
 * (NOT_FOUND or INACCESSIBLE) and an updated time. The Graph service is closed when run leaves its
 * try-with-resources block, whichever path is taken.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.discovery.core.call.RefreshTeamRequest;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.services.Office365TypeGroupService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamService;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverTeamRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("Office365RefreshTeamOperation")
public class RefreshTeamOperation extends AbstractOffice365DiscoveryOperation {

	/**
	 * Qualified as AlerterDump; only its logger is used here, as the second logger given to
	 * LoggerInfo next to the inherited alerter's logger.
	 */
	@Autowired
	@Qualifier("AlerterDump")
	protected Alerter alerterDump;
	
	@Autowired
	private TeamService teamService;

	@Autowired
	private Office365TypeGroupService office365TypeGroupService;
	
	
	
	
	/**
	 * Outcomes: a missing team is marked NOT_FOUND and run returns; a fetch failure marks
	 * INACCESSIBLE and returns without throwing; a discovery failure marks INACCESSIBLE and
	 * throws. All other failures come out as Office365DiscoveryServiceException.
	 */
	public void run(RefreshTeamRequest request) throws Office365DiscoveryServiceException {
		try {
			Team localTeam = gr.reattach(request.getTeam());
			
			LoggerInfo loggerInfo = new LoggerInfo(alerter.getLogger(), alerterDump.getLogger(), alerter.getExceptionLogger(), GlobalSettingsService.isDebugMode());
			
			com.microsoft.graph.models.extensions.Team team = null;
			
			// The service is used for the existence check, the fetch and discovery itself, because
			// it is passed inside DiscoverTeamRequest; it is closed only after
			// teamService.discover returns or fails.
			try (ExchangeGraphService exchangeGraphService = Office365Utils.createExchangeService(gr, localTeam, loggerInfo)) {
				Hierarchical.CONDITION condition = null;
				// Only when the GUID exists is the team fetched and the condition set to NORMAL;
				// otherwise condition becomes NOT_FOUND.
				if (exchangeGraphService.isTeamExist(localTeam.getGuid())) {
					try {
						team = exchangeGraphService.getTeamById(localTeam.getGuid());
						condition = Hierarchical.CONDITION.NORMAL;
					} catch (Throwable e1) {
						// An existing team that cannot be fetched is recorded as INACCESSIBLE, and
						// run returns normally, so the caller sees no error.
						markAs(request.getTeam(), Hierarchical.CONDITION.INACCESSIBLE);
						return;
					}
				} else {
					condition = Hierarchical.CONDITION.NOT_FOUND;
				}
				
				if (condition == Hierarchical.CONDITION.NORMAL) {
					try {
						// One timestamp is taken and passed to discovery, so everything discovered
						// in this call shares it.
						DateTime timestamp = DatetimeUtils.getCurrentDatetime(); 
						Office365DiscoveryItem di = gr.reattach(localTeam.getDiscoveryItem());
						Office365TypeGroup typeGroup = office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.TEAM);
						DiscoverTeamRequest teamRequest = new DiscoverTeamRequest(team, request.getMailboxTypeMap(), typeGroup, di, exchangeGraphService, timestamp);
						teamService.discover(teamRequest);
						
					} catch (Throwable e) {
						// Unlike the fetch failure above, a discovery failure is both recorded on
						// the team and rethrown, wrapped.
						markAs(request.getTeam(), Hierarchical.CONDITION.INACCESSIBLE);
						throw new Office365DiscoveryServiceException(e);
					}
				} else {
					// Reached only with NOT_FOUND, because every other path either set NORMAL or
					// returned.
					markAs(localTeam, condition);
				}				
			}
		} catch (Office365DiscoveryServiceException e) {
			// just rethrow
			throw e;
		} catch (Throwable t) {
			// The catch above passes already-wrapped exceptions through unchanged, so only other
			// failures, such as creating or closing the Graph service, get wrapped here.
			throw new Office365DiscoveryServiceException(t);
		}
	}
	
	
	/**
	 * Sets the team's updated time to now and its condition to the given value, inside the
	 * callback passed to gr.write, on the team returned by gr.reattach.
	 */
	private void markAs(Team team, Hierarchical.CONDITION condition) throws Exception {
		gr.write(() -> {
			Team teamLocal = gr.reattach(team);
			teamLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
		});
	}
	
	
}
