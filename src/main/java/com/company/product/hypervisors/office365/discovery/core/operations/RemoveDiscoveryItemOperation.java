/*
 * Clears out everything stored under one Office 365 discovery item when that item is removed, as
 * the content step of AbstractRemoveOperation. It first fetches the item's mailboxes, OneDrives,
 * type groups, SharePoints and teams, then hands them to removal in a fixed order. Folders go
 * through the mailbox list and channels through the team list before their owning records are
 * passed to gr.remove. Type groups come last.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeFolderService;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeMailboxService;
import com.company.product.hypervisors.office365.discovery.core.services.Office365TypeGroupService;
import com.company.product.hypervisors.office365.discovery.core.services.OneDriveService;
import com.company.product.hypervisors.office365.discovery.core.services.SharePointService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamChannelService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("Office365RemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<Office365DiscoveryItem> {

	@Autowired
	private ExchangeMailboxService exchangeMailboxService;
	
	@Autowired
	private ExchangeFolderService exchangeFolderService;
	
	@Autowired
	private OneDriveService oneDriveService;
	
	@Autowired
	private Office365TypeGroupService office365TypeGroupService;
	
	@Autowired
	private SharePointService sharePointService;
	
	@Autowired
	private TeamService teamService;
	
	@Autowired
	private TeamChannelService teamChannelService;

	
	/**
	 * Any failure ends the method at once, so every later step in the sequence is skipped; the
	 * cause is wrapped in HypervisorDiscoveryServiceException.
	 */
	@Override
	protected void removeDiscoveryItemContents(Office365DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
		try {
			// Every list is read before any removal step runs, so no query runs after something
			// has already been passed to removal.
			List<ExchangeMailbox> mailboxes = exchangeMailboxService.getByDiscoveryItem(discoveryItem);
			List<OneDrive> oneDrives = oneDriveService.getByDiscoveryItem(discoveryItem);
			List<Office365TypeGroup> typeGroups = office365TypeGroupService.getByDiscoveryItem(discoveryItem);
			List<SharePoint> sharePoints = sharePointService.getByDiscoveryItem(discoveryItem);
			List<Team> teams = teamService.getByDiscoveryItem(discoveryItem);
			
			
			// Folders are removed by their mailboxes while the mailbox list is still intact, ahead
			// of gr.remove(mailboxes).
			exchangeFolderService.removeByMailboxes(mailboxes);
			
			gr.remove(mailboxes);
			gr.remove(oneDrives);
			
			// Same pattern as for folders: channels are removed by the team list before the teams
			// themselves are passed to gr.remove.
			teamChannelService.removeByTeams(teams);
			gr.remove(teams);
			
			gr.remove(sharePoints);
			// Type groups are passed last, after every other kind of content found for the item.
			gr.remove(typeGroups);
			
			
		} catch (Throwable t) {
			throw new HypervisorDiscoveryServiceException(t);
		}
	}	
	

}
