/*
 * Answers global-search requests for Office 365 items. A VID is split into type and id, and the
 * matching entity is loaded through gr. The entity is turned back into a VID to fetch the jobs
 * that use it as source or target, and these are returned with a type-specific info DTO. Account
 * details also gather names and sizes from the four discovery services. Query building is handed
 * to fresh protected and unprotected query objects. Detail failures are wrapped in
 * GlobalSearchServiceException, while updateSubTypeItem reports failures through alerter and
 * leaves the item unchanged.
 */
package com.company.product.hypervisors.office365.globalsearch.facade.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.office365.globalsearch.dto.item.account.AccountInfoDto;
import com.company.product.api.hypervisors.office365.globalsearch.dto.item.mailbox.MailboxInfoDto;
import com.company.product.api.hypervisors.office365.globalsearch.dto.item.onedrive.OneDriveInfoDto;
import com.company.product.api.hypervisors.office365.globalsearch.dto.item.sharepoint.SharePointInfoDto;
import com.company.product.api.hypervisors.office365.globalsearch.dto.item.team.TeamInfoDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeMailboxService;
import com.company.product.hypervisors.office365.discovery.core.services.OneDriveService;
import com.company.product.hypervisors.office365.discovery.core.services.SharePointService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamService;
import com.company.product.hypervisors.office365.globalsearch.facade.query.search.protecteditem.GlobalSearchOffice365ProtectedItemQuery;
import com.company.product.hypervisors.office365.globalsearch.facade.query.search.unprotecteditem.GlobalSearchOffice365UnprotectedItemQuery;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.facade.integration.protecteditem.GlobalSearchProtectedItemService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;

import java.util.List;
import java.util.stream.Collectors;

import lombok.val;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchOffice365Integration implements GlobalSearchHypervisorIntegration {

    /**
     * Entity loader shared by all detail methods; updateSubTypeItem also runs its lookups through
     * readAndReturn on it.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Source of the job list in every protected-item detail response.
     */
    @Autowired
    private GlobalSearchProtectedItemService globalSearchProtectedItemService;

    /**
     * This service and the next three are used only by getAccountDetail, for per-account name
     * lists and size totals.
     */
    @Autowired
    private ExchangeMailboxService exchangeMailboxService;

    @Autowired
    private OneDriveService oneDriveService;

    @Autowired
    private SharePointService sharePointService;

    @Autowired
    private TeamService teamService;

    /**
     * Receives the exceptions caught in updateSubTypeItem, which are not rethrown.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Builds a new ReplicaDetailResponse without reading id or setting any field; any failure is
     * wrapped in GlobalSearchServiceException.
     */
    @Override
    public ReplicaDetailResponse getReplicaDetail (final Long id) throws GlobalSearchServiceException {
        try {
            val response = new ReplicaDetailResponse();

            return response;
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    public ProtectedItemDetailResponse getProtectedItemDetail (final String vid) throws GlobalSearchServiceException {
        try {
            // fromVid yields a pair: the first element is the type, converted to OFFICE365_TYPE,
            // and the second is the numeric id handed to the helper for that type.
            val pair = InventoryTypeService.fromVid(vid);
            ApiConstants.OFFICE365_TYPE office365Type = DtoHelperService.convertTo(ApiConstants.OFFICE365_TYPE.class, pair.getOne());

            // Types without a case get an empty response. If the conversion gives null, the switch
            // throws NullPointerException, which is wrapped below like any other failure.
            switch (office365Type) {
                case OFFICE365_EXCHANGE_MAILBOX:
                    return getMailboxDetail(pair.getTwo());
                case OFFICE365_DISCOVERY_ITEM:
                    return getAccountDetail(pair.getTwo());
                case OFFICE365_ONE_DRIVE:
                    return getOneDriveDetail(pair.getTwo());
                case OFFICE365_TEAM:
                    return getTeamDetail(pair.getTwo());
                case OFFICE365_SHARE_POINT:
                    return getSharePointDetail(pair.getTwo());
                default:
                    return new ProtectedItemDetailResponse();
            }
        } catch (Throwable t) {
            // The helpers already throw GlobalSearchServiceException; this catch takes those too
            // and wraps them again, so callers may see one nested inside another.
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    public List<String> buildProtectedItemQuery (final String searchText) {
        // A new query object is made on each call, and its SQL strings for searchText are returned
        // as they are.
        GlobalSearchOffice365ProtectedItemQuery query = new GlobalSearchOffice365ProtectedItemQuery();
        return query.buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildUnprotectedItemQuery (final String searchText) {
        // Same as buildProtectedItemQuery, but with the unprotected-item query.
        GlobalSearchOffice365UnprotectedItemQuery query = new GlobalSearchOffice365UnprotectedItemQuery();
        return query.buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildReplicaQuery (final String searchText) {
        // Returns null rather than an empty list, so callers must check for null before iterating.
        return null;
    }

    @Override
    public String getSubTypeString (final Object subType) {
        // Integer sub types are indexes into the mailbox type enum
        if (subType instanceof Integer) {
            // The index depends on the declaration order of ExchangeMailbox.MAILBOX_TYPE, so reordering
            // its constants changes the mapping. An index outside the enum throws
            // ArrayIndexOutOfBoundsException.
            return ExchangeMailbox.MAILBOX_TYPE.values()[(int) subType].toString();
        }
        // Any non-Integer sub type, including null, maps to null.
        return null;
    }

    private ProtectedItemDetailResponse getMailboxDetail (Long id) throws GlobalSearchServiceException {
        try {
            // Loads the mailbox and rebuilds its VID so the job lookup covers jobs with it as
            // either source or target. It then reports the mailbox's name and size.
            val mailbox = gr.get(ExchangeMailbox.class, id);
            val vid = InventoryTypeService.toVid(mailbox);
            val jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);
            val mailboxInfoDto = new MailboxInfoDto().setName(mailbox.getName())
                    .setSize(mailbox.getSize());

            // Only jobs and item info are set on the response.
            return new ProtectedItemDetailResponse()
                    .setJobs(jobs)
                    .setItemInfo(mailboxInfoDto);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    private ProtectedItemDetailResponse getOneDriveDetail (final Long id) throws GlobalSearchServiceException {
        try {
            val oneDrive = gr.get(OneDrive.class, id);
            val vid = InventoryTypeService.toVid(oneDrive);
            val jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);
            // Size here comes from getUsedSize, unlike the getSize used for mailboxes and
            // SharePoint.
            val oneDriveInfoDto = new OneDriveInfoDto().setName(oneDrive.getName())
                    .setSize(oneDrive.getUsedSize());

            return new ProtectedItemDetailResponse()
                    .setJobs(jobs)
                    .setItemInfo(oneDriveInfoDto);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    private ProtectedItemDetailResponse getSharePointDetail (final Long id) throws GlobalSearchServiceException {
        try {
            val sharePoint = gr.get(SharePoint.class, id);
            val vid = InventoryTypeService.toVid(sharePoint);
            val jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);
            // Same pattern as the mailbox case, with the SharePoint entity's name and getSize.
            val sharePointInfoDto = new SharePointInfoDto().setName(sharePoint.getName())
                    .setSize(sharePoint.getSize());

            return new ProtectedItemDetailResponse()
                    .setJobs(jobs)
                    .setItemInfo(sharePointInfoDto);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    private ProtectedItemDetailResponse getTeamDetail (final Long id) throws GlobalSearchServiceException {
        try {
            val team = gr.get(Team.class, id);
            val vid = InventoryTypeService.toVid(team);
            val jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);
            // Teams report only a name; no size is set on their DTO.
            val teamInfoDto = new TeamInfoDto()
                    .setName(team.getName());

            return new ProtectedItemDetailResponse()
                    .setJobs(jobs)
                    .setItemInfo(teamInfoDto);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    private ProtectedItemDetailResponse getAccountDetail (final Long id) throws GlobalSearchServiceException {
        try {
            // The discovery item supplies its own VID for the job lookup and is passed to each
            // service to find the items linked to it.
            val account = gr.get(Office365DiscoveryItem.class, id);
            val vid = InventoryTypeService.toVid(account);
            val jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);

            // Names are listed for every mailbox, OneDrive and team of the account, but only for
            // top-level SharePoint items.
            val exchangeMailboxList = exchangeMailboxService.getByDiscoveryItem(account);
            val oneDriveList = oneDriveService.getByDiscoveryItem(account);
            val sharePointList = sharePointService.getTopLevelByDiscoveryItem(account);
            val teamList = teamService.getByDiscoveryItem(account);

            // The account size is the sum of the three service totals, and teams add nothing; for
            // example 10 + 20 + 5 gives 35.
            long mailboxesSize = exchangeMailboxService.getMailboxesSize(account);
            long oneDrivesSize = oneDriveService.getOneDrivesSize(account);
            long sharePointSize = sharePointService.getSharePointsSize(account);

            val accountInfoDto = new AccountInfoDto().setName(account.getName())
                    .setSize(mailboxesSize + oneDrivesSize + sharePointSize)
                    .setMailboxes(exchangeMailboxList.stream().map(ExchangeMailbox::getName).collect(Collectors.toList()))
                    .setOneDrives(oneDriveList.stream().map(OneDrive::getName).collect(Collectors.toList()))
                    .setTeams(teamList.stream().map(Team::getName).collect(Collectors.toList()))
                    .setSharePoints(sharePointList.stream().map(SharePoint::getName).collect(Collectors.toList()));

            return new ProtectedItemDetailResponse()
                    .setJobs(jobs)
                    .setItemInfo(accountInfoDto);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    public void updateSubTypeItem (final ItemDto item) {
        // getByValue maps the item's raw type; an unrecognised value returns early and leaves the
        // item as it was.
        val itemType = Office365Constants.TYPE.getByValue(item.getType());
        if (itemType == null) {
            return;
        }
        String subType = null;
        try {
            switch (itemType) {
                case OFFICE365_EXCHANGE_MAILBOX:
                    // Each case loads the entity by item id inside gr.readAndReturn, which runs
                    // the closure and returns its result. The subtype comes from getSubType on the
                    // entity's Office365TypeGroup, and the unchecked (T) cast is only checked when
                    // the result is stored in the String subType.
                    subType = gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute () {
                            ExchangeMailbox mailbox = gr.get(ExchangeMailbox.class, item.getId());
                            return (T) InventoryTypeService.getSubType(mailbox.getOffice365TypeGroup());
                        }
                    });
                    break;
                case OFFICE365_ONE_DRIVE:
                    // Same lookup as the mailbox case, for a OneDrive.
                    subType = gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute () {
                            OneDrive oneDrive = gr.get(OneDrive.class, item.getId());
                            return (T) InventoryTypeService.getSubType(oneDrive.getOffice365TypeGroup());
                        }
                    });
                    break;
                case OFFICE365_SHARE_POINT:
                    subType = gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute () {
                            SharePoint sharePoint = gr.get(SharePoint.class, item.getId());
                            return (T) InventoryTypeService.getSubType(sharePoint.getOffice365TypeGroup());
                        }
                    });
                    break;
                case OFFICE365_TEAM:
                    subType = gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute () {
                            Team team = gr.get(Team.class, item.getId());
                            return (T) InventoryTypeService.getSubType(team.getOffice365TypeGroup());
                        }
                    });
                    break;
                default:
                    // Any other type throws here; the exception is caught below and sent to
                    // alerter, and the item keeps its current subtype.
                    throw new FeatureNotSupportedException("unsupported item type: " + itemType);
            }
        } catch (Exception e) {
            // Only Exception is caught, so Errors still propagate out of this method.
            alerter.error(e);
        }
        // A null subtype never overwrites an existing value on the item.
        if (null != subType) {
            item.setSubType(subType);
        }
    }

}
