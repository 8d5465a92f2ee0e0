/*
 * Runs one discovery pass for a tenant. run takes the lock and calls doRefresh, which marks the
 * item UPDATING, checks the account is unique and opens a Graph service. It then stores mailboxes,
 * OneDrives, sites and teams for the enabled services, stamping each stored row with one shared
 * timestamp. After the service closes, markNotFound treats every row with an older timestamp as
 * lost and builds a removal plan. FilterRemoveListOperation and RemoveNotFoundItemsOperation then
 * act on that plan, but only for items that already existed before this run. Failures are turned
 * into an alarm by toAlarm and routed by report either to the alarm log or to an alert on the
 * item.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.events.EventError312;
import com.company.product.hypervisors.office365.discovery.core.events.EventError356;
import com.company.product.hypervisors.office365.discovery.core.events.EventError358;
import com.company.product.hypervisors.office365.discovery.core.events.EventError392;
import com.company.product.hypervisors.office365.discovery.core.events.Office365AccessDeniedAlarm;
import com.company.product.hypervisors.office365.discovery.core.events.Office365CannotConnectAlarm;
import com.company.product.hypervisors.office365.discovery.core.events.Office365CannotEditParametersAlarm;
import com.company.product.hypervisors.office365.discovery.core.events.Office365HasNoLicenseAlarm;
import com.company.product.hypervisors.office365.discovery.core.events.Office365InvalidLoginAlarm;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeFolder;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.StateInfo;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
import com.company.product.hypervisors.office365.discovery.core.parse.Office365UniquenessDetector;
import com.company.product.hypervisors.office365.discovery.core.parse.UniquenessAssessmentResult;
import com.company.product.hypervisors.office365.discovery.core.services.Office365DiscoveryItemService;
import com.company.product.hypervisors.office365.discovery.core.services.Office365TypeGroupService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamService;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverTeamRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.microsoft.graph.models.extensions.Drive;
import com.microsoft.graph.models.extensions.Group;
import com.microsoft.graph.models.extensions.Site;
import com.microsoft.graph.models.extensions.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Refreshes one tenant under an exclusive lock: checks that no other item holds the same
 * application, then stores the mailboxes, OneDrives, sites and teams of the enabled services under
 * their type groups. What the tenant no longer has, and the groups of disabled services, are
 * marked and removed unless jobs still use them.
 */
@Component("Office365RefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractOffice365DiscoveryOperation {

    /**
     * Matched case-insensitively against the Graph userType of a user to mark guest mailboxes.
     */
    private static final String GUEST = "Guest";
    /**
     * A site whose web URL contains this segment is filed as personal, even when a group also owns
     * it.
     */
    private static final String PERSONAL_SITE_PATH = "/personal/";

    /**
     * Its logger is passed to LoggerInfo as the second logger, next to the main one.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    private Office365DiscoveryItemService office365DiscoveryItemService;
    @Autowired
    private Office365TypeGroupService office365TypeGroupService;
    @Autowired
    private TeamService teamService;
    @Autowired
    private Office365UniquenessDetector uniquenessDetector;
    @Autowired
    @Qualifier("Office365FilterRemoveListOperation")
    private FilterRemoveListOperation filterRemoveListOperation;
    @Autowired
    private RemoveNotFoundItemsOperation removeNotFoundItemsOperation;
    @Autowired
    private IctService ictService;

    /**
     * doRefresh catches its own failures, so this catch sees failures from locking or reattaching.
     * Such a failure is reported as EventError63 and rethrown wrapped.
     */
    public void run(RefreshDiscoveryItemRequest request) throws Office365DiscoveryServiceException {
        LockResult lock = null;
        Office365DiscoveryItem di = request.getDiscoveryItem();
        try {
            lock = lockExclusively(di, LockOwner.create(Lang.get("office365.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH);
            doRefresh(gr.reattach(di), request.getPreferredErrorTarget());
        } catch (Throwable t) {
            // A null lock together with a LockServiceException means the lock could not be taken,
            // and a request with skipOnLockFail then ends without a report.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            report(di, request.getPreferredErrorTarget(), new EventError63(di, getDiTypeName(), Utils.getDescription(t)));
            throw new Office365DiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    private static String getDiTypeName() {
        return Lang.get("name.office365.di");
    }

    /**
     * Never throws: a failure becomes an alarm or an alert and the tenant turns inaccessible.
     */
    private void doRefresh(Office365DiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        // Every row this run stores gets this exact value as updated, and markNotFound later
        // treats any row updated before it as gone. Example: a mailbox last seen at yesterday's
        // run keeps yesterday's time and becomes NOT_FOUND.
        DateTime timestamp = DatetimeUtils.getCurrentDatetime();
        // Read before any step runs; a new item gets rows marked but nothing removed and no ICT
        // run.
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        try {
            alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.starting", di.getName(), di.getTenantId(), di.getId());
            // UPDATING stays in place if the process stops during the run, which is how
            // refreshOrphanedDiscoveryItems can find the item again.
            office365DiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

            UniquenessAssessmentResult uniqueness = uniquenessDetector.isAccountUnique(di);
            if (uniqueness.getResult() == UniquenessAssessmentResult.RESULT.DUPLICATE_FOUND) {
                // Thrown into the outer catch, where toAlarm maps it to EventError392 and the item
                // turns inaccessible.
                throw new DuplicateAccountException();
            }

            List<Office365DiscoveryItem.DISCOVERY_SERVICE> services = di.getDiscoveryServices();
            LoggerInfo loggerInfo = new LoggerInfo(alerter.getLogger(), alerterDump.getLogger(), alerter.getExceptionLogger(),
                    GlobalSettingsService.isDebugMode());
            // The Graph service is closed before markNotFound, which only reads stored rows.
            try (ExchangeGraphService service = Office365Utils.createExchangeService(gr, di, loggerInfo)) {
                // Stored credentials are checked up front only for SharePoint with non-certificate
                // sign-in and without MFA. A failure there stops the whole discovery.
                if (services.contains(Office365DiscoveryItem.DISCOVERY_SERVICE.SHARE_POINT) && !di.getAuthType().isCertificate()
                        && !di.isEnabledMfa()) {
                    service.checkUserCredentials(di.getUsername(), di.getPassword());
                }
                // Users are fetched only when Exchange or OneDrive needs them. Groups are always
                // fetched because the Exchange, SharePoint and Teams steps all use them.
                boolean needUsers = services.contains(Office365DiscoveryItem.DISCOVERY_SERVICE.EXCHANGE)
                        || services.contains(Office365DiscoveryItem.DISCOVERY_SERVICE.ONE_DRIVE);
                List<User> users = needUsers ? service.getUsers() : Collections.emptyList();
                List<Group> groups = service.getGroups();
                // Filled only by the Exchange step and read by team discovery, so Exchange must
                // run before Teams. The map stays empty when Exchange is off.
                Map<String, String> mailboxTypeMap = new HashMap<>();

                if (services.contains(Office365DiscoveryItem.DISCOVERY_SERVICE.EXCHANGE)) {
                    discoverMailboxes(di, service, users, groups, mailboxTypeMap, timestamp);
                }
                if (services.contains(Office365DiscoveryItem.DISCOVERY_SERVICE.ONE_DRIVE)) {
                    discoverOneDrives(di, service, users, timestamp);
                }
                if (services.contains(Office365DiscoveryItem.DISCOVERY_SERVICE.SHARE_POINT)) {
                    discoverSharePoints(di, service, groups, timestamp);
                }
                if (services.contains(Office365DiscoveryItem.DISCOVERY_SERVICE.TEAMS)) {
                    // The team group is a root group, so its parent is null.
                    Office365TypeGroup teamGroup = getTypeGroup(di, Office365Utils.getTeamTypeGroup(), null);
                    for (Group group : groups) {
                        if (ExchangeGraphService.isTeam(group)) {
                            // getTeamById runs inside the step, so a team that cannot be read is
                            // skipped like any other item.
                            discoverSafely(di, group, () -> teamService.discover(new DiscoverTeamRequest(service.getTeamById(group.id),
                                    mailboxTypeMap, teamGroup, di, service, timestamp)));
                        }
                    }
                }
            }

            // Marking happens for new items too; only the removal and the ICT run are limited to
            // existing items.
            Map<HasTypeId, Set<Long>> plannedForRemoval = markNotFound(di, timestamp);
            if (!isNew) {
                removeNotFound(di, plannedForRemoval);
                // An ICT failure is only logged and does not stop the tenant from ending OK.
                try {
                    ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                            CommonConstants.HvType.OFFICE365));
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }

            // Reached only when every step above finished without throwing.
            office365DiscoveryItemService.setState(di, Stateful.STATE.OK, false);
            alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.finished", di.getName());
        } catch (Throwable t) {
            alerter.error(t);
            report(di, preferredErrorTarget, toAlarm(di, t));
            try {
                // If setting INACCESSIBLE fails as well, that error is only logged, so doRefresh
                // still returns normally.
                office365DiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }
    }

    /**
     * Users with a mailbox go to the user group, or to the other group when the mailbox is a
     * room, equipment or the like; Microsoft 365 groups to the group mailboxes.
     */
    private void discoverMailboxes(Office365DiscoveryItem di, ExchangeGraphService service, List<User> users, List<Group> groups,
            Map<String, String> mailboxTypeMap, DateTime timestamp) throws Exception {
        // The three sub-groups are given the mailbox root as parent on every run, so the hierarchy
        // is set again each time.
        Office365TypeGroup root = getTypeGroup(di, Office365Utils.getMailboxTypeGroup(), null);
        Office365TypeGroup userGroup = getTypeGroup(di, Office365Utils.getUserMailboxTypeGroup(), root);
        Office365TypeGroup groupGroup = getTypeGroup(di, Office365Utils.getGroupMailboxTypeGroup(), root);
        Office365TypeGroup otherGroup = getTypeGroup(di, Office365Utils.getOtherMailboxTypeGroup(), root);
        for (User user : users) {
            // A user without a mail address gets no mailbox and is not recorded in mailboxTypeMap.
            if (user.mail == null) {
                continue;
            }
            discoverSafely(di, user, () -> {
                String purpose = service.getMailboxPurpose(user.id);
                // Stored before the null check, so a user with no mailbox purpose is recorded as
                // the text "null" for team discovery.
                mailboxTypeMap.put(user.id, String.valueOf(purpose));
                // A null purpose stores nothing, so an existing mailbox for that user keeps its
                // old timestamp and is marked NOT_FOUND later.
                if (purpose != null) {
                    ExchangeMailbox.MAILBOX_TYPE type = toMailboxType(purpose);
                    ExchangeMailbox mailbox = getMailbox(di, user.id, timestamp)
                            .setName(user.displayName)
                            .setEmail(user.mail)
                            .setMailboxType(type)
                            .setUserType(GUEST.equalsIgnoreCase(user.userType) ? ExchangeMailbox.USER_TYPE.GUEST : ExchangeMailbox.USER_TYPE.MEMBER)
                            .setOwnerType(Office365Constants.OWNER_TYPE.USER)
                            .setHasLicense(Office365Utils.hasLicense(user))
                            .setOffice365TypeGroup(Office365Utils.isSupportedMailboxType(type) ? userGroup : otherGroup);
                    mailbox.setCondition(Hierarchical.CONDITION.NORMAL);
                    gr.save(mailbox);
                }
            });
        }
        // Group mailboxes are not wrapped in discoverSafely, so an exception here ends the whole
        // discovery.
        for (Group group : groups) {
            if (group.mail == null) {
                continue;
            }
            // A group mailbox needs no license of its own.
            ExchangeMailbox mailbox = getMailbox(di, group.id, timestamp)
                    .setName(group.displayName)
                    .setEmail(group.mail)
                    .setMailboxType(ExchangeMailbox.MAILBOX_TYPE.GROUP)
                    .setUserType(ExchangeMailbox.USER_TYPE.MEMBER)
                    .setOwnerType(Office365Constants.OWNER_TYPE.GROUP)
                    .setHasLicense(true)
                    .setOffice365TypeGroup(groupGroup);
            mailbox.setCondition(Hierarchical.CONDITION.NORMAL);
            gr.save(mailbox);
        }
    }

    /**
     * Rows are looked up by discovery item and Graph id; a new row uses the id as both guid and
     * uuid and gets the run timestamp as added. Updated is always set, and that stamp keeps the
     * row from being marked NOT_FOUND.
     */
    private ExchangeMailbox getMailbox(Office365DiscoveryItem di, String guid, DateTime timestamp) {
        ExchangeMailbox mailbox = gr.getSingleByAttribute(ExchangeMailbox.class, null, "discoveryItem", di, "guid", guid);
        if (mailbox == null) {
            mailbox = new ExchangeMailbox().setGuid(guid).setUuid(guid).setDiscoveryItem(di).setAdded(timestamp);
        }
        return mailbox.setUpdated(timestamp);
    }

    /**
     * The mailbox type named by the mailbox purpose Exchange reports; unknown purposes are OTHER.
     */
    static ExchangeMailbox.MAILBOX_TYPE toMailboxType(String purpose) {
        for (ExchangeMailbox.MAILBOX_TYPE type : ExchangeMailbox.MAILBOX_TYPE.values()) {
            // Example: the purpose "group" matches GROUP regardless of case. The callers never
            // pass a null purpose, and null would fall through to OTHER.
            if (type.name().equalsIgnoreCase(purpose)) {
                return type;
            }
        }
        return ExchangeMailbox.MAILBOX_TYPE.OTHER;
    }

    /**
     * Every user is tried, with no mail filter, and a user with no drive adds nothing. The row is
     * keyed by the drive id, not the user id, and a missing quota leaves both sizes null.
     */
    private void discoverOneDrives(Office365DiscoveryItem di, ExchangeGraphService service, List<User> users, DateTime timestamp)
            throws Exception {
        Office365TypeGroup root = getTypeGroup(di, Office365Utils.getOneDriveTypeGroup(), null);
        Office365TypeGroup userGroup = getTypeGroup(di, Office365Utils.getUserOneDriveTypeGroup(), root);
        for (User user : users) {
            discoverSafely(di, user, () -> {
                Drive drive = service.getUserDrive(user.id);
                if (drive != null) {
                    OneDrive oneDrive = gr.getSingleByAttribute(OneDrive.class, null, "discoveryItem", di, "guid", drive.id);
                    if (oneDrive == null) {
                        oneDrive = new OneDrive().setGuid(drive.id).setUuid(drive.id).setDiscoveryItem(di).setAdded(timestamp);
                    }
                    oneDrive.setName(user.displayName)
                            .setOwnerGuid(user.id)
                            .setOwnerName(user.displayName)
                            .setOwnerType(Office365Constants.OWNER_TYPE.USER)
                            .setUsedSize(drive.quota == null ? null : drive.quota.used)
                            .setSize(drive.quota == null ? null : drive.quota.total)
                            .setOffice365TypeGroup(userGroup)
                            .setUpdated(timestamp);
                    oneDrive.setCondition(Hierarchical.CONDITION.NORMAL);
                    gr.save(oneDrive);
                }
            });
        }
    }

    /**
     * Site collections are sorted into personal, group and other sites; their subsites follow
     * them into the same group.
     */
    private void discoverSharePoints(Office365DiscoveryItem di, ExchangeGraphService service, List<Group> groups, DateTime timestamp)
            throws Exception {
        Office365TypeGroup root = getTypeGroup(di, Office365Utils.getSharePointSiteTypeGroup(), null);
        Office365TypeGroup personalGroup = getTypeGroup(di, Office365Utils.getSharePointPersonalTypeGroup(), root);
        Office365TypeGroup nonPersonalGroup = getTypeGroup(di, Office365Utils.getSharePointNonPersonalTypeGroup(), root);
        Office365TypeGroup groupSiteGroup = getTypeGroup(di, Office365Utils.getSharePointSiteGroupTypeGroup(), root);

        // Filled in a first pass, so the site loop can tell group sites by id and give them their
        // members.
        Map<String, List<String>> groupSiteMembers = new HashMap<>();
        for (Group group : groups) {
            discoverSafely(di, group, () -> {
                Site site = service.getGroupRootSite(group.id);
                if (site != null) {
                    groupSiteMembers.put(site.id, service.getGroupMemberIds(group.id));
                }
            });
        }
        for (Site site : service.getSites()) {
            discoverSafely(di, site, () -> {
                // The checks run in order: personal first, then group site, then everything else.
                boolean personal = site.webUrl != null && site.webUrl.contains(PERSONAL_SITE_PATH);
                List<String> members = groupSiteMembers.get(site.id);
                Office365TypeGroup typeGroup = personal ? personalGroup : members != null ? groupSiteGroup : nonPersonalGroup;
                // A failure in any subsite ends this step, so the rest of that site collection is
                // skipped while the other collections go on.
                SharePoint topLevelSite = storeSite(di, service, site, typeGroup, null, null, members, timestamp);
                storeSubSites(di, service, site, typeGroup, topLevelSite, topLevelSite, timestamp);
            });
        }
    }

    /**
     * Walks the site tree depth first. topLevelSite stays fixed while parentSite moves down one
     * level per call, and every subsite inherits the type group of its collection.
     */
    private void storeSubSites(Office365DiscoveryItem di, ExchangeGraphService service, Site site, Office365TypeGroup typeGroup,
            SharePoint topLevelSite, SharePoint parentSite, DateTime timestamp) {
        for (Site subSite : service.getSubSites(site.id)) {
            // Subsites are stored with null members, so only a collection's top site carries
            // member GUIDs.
            SharePoint stored = storeSite(di, service, subSite, typeGroup, topLevelSite, parentSite, null, timestamp);
            storeSubSites(di, service, subSite, typeGroup, topLevelSite, stored, timestamp);
        }
    }

    private SharePoint storeSite(Office365DiscoveryItem di, ExchangeGraphService service, Site site, Office365TypeGroup typeGroup,
            SharePoint topLevelSite, SharePoint parentSite, List<String> members, DateTime timestamp) {
        Drive drive = service.getSiteDrive(site.id);
        // The Graph id of a site joins its host name, site collection id and web id.
        String[] ids = site.id.split(",");
        SharePoint sharePoint = gr.getSingleByAttribute(SharePoint.class, null, "discoveryItem", di, "guid", site.id);
        if (sharePoint == null) {
            sharePoint = new SharePoint().setGuid(site.id).setUuid(site.id).setDiscoveryItem(di).setAdded(timestamp);
        }
        // With an id shaped "a,b,c" the site id is "b"; any other shape keeps the whole id. The
        // name falls back to site.name when there is no display name.
        sharePoint.setName(site.displayName != null ? site.displayName : site.name)
                .setSiteId(ids.length == 3 ? ids[1] : site.id)
                .setUrl(site.webUrl)
                .setSize(drive == null || drive.quota == null ? null : drive.quota.used)
                .setMemberGuids(members == null ? null : CommonUtils.getItemString(members))
                .setTopLevelSite(topLevelSite)
                .setParentSite(parentSite)
                .setOffice365TypeGroup(typeGroup)
                .setUpdated(timestamp);
        sharePoint.setCondition(Hierarchical.CONDITION.NORMAL);
        // The saved row is returned so that the subsites can point to it as parent and top-level
        // site.
        return gr.save(sharePoint);
    }

    /**
     * An item that cannot be read is logged and left out, and the others are still discovered;
     * sign-in, permission and connection errors stop the whole discovery.
     */
    private void discoverSafely(Office365DiscoveryItem di, Object source, DiscoveryStep step) throws Exception {
        try {
            step.run();
        } catch (Exception e) {
            Throwable rootCause = Utils.getRootCause(e);
            // The connection check reads the caught exception itself, while the other checks read
            // its root cause. Rethrown errors reach doRefresh, where toAlarm picks the alarm.
            if (Office365Utils.isNotAuthorizedException(rootCause) || Office365Utils.isAccessDeniedException(rootCause)
                    || Office365Utils.isNotConsentedClienIdException(rootCause) || Office365Utils.isConnectionException(e)) {
                throw e;
            }
            alerter.l7warn(Options.prefixedBy(di), "office365.services.discovery.item.skipped", Office365Utils.getClassName(source),
                    Utils.getDescription(e));
            alerter.error(e);
        }
    }

    private interface DiscoveryStep {
        /**
         * Lets a step throw checked Graph exceptions, which Runnable would not allow.
         */
        void run() throws Exception;
    }

    /**
     * The stored type group of the tenant, created from the template when missing.
     */
    private Office365TypeGroup getTypeGroup(Office365DiscoveryItem di, Office365TypeGroup template, Office365TypeGroup parent) {
        Office365TypeGroup group = office365TypeGroupService.getByDiscoveryItemAndType(di, template.getType());
        if (group == null) {
            // A missing group is built from the template with the uuid set to the tenant id, an
            // underscore and the type name; tenant "t1" with type TEAM gives "t1_TEAM".
            group = template.setUuid(di.getTenantId() + "_" + template.getType().name()).setDiscoveryItem(di);
        }
        // The parent is set and the group saved on every call, even when the group already
        // existed.
        return gr.save(group.setParentGroup(parent));
    }

    /**
     * Marks NOT_FOUND what this discovery did not see, and plans it for removal together with the
     * folders of lost mailboxes, the channels of lost teams and the groups of disabled services.
     */
    private Map<HasTypeId, Set<Long>> markNotFound(Office365DiscoveryItem di, DateTime timestamp) throws Exception {
        // A LinkedHashMap keeps the types in the order they are planned: mailboxes, folders,
        // drives, sites, teams, channels, then type groups.
        Map<HasTypeId, Set<Long>> plannedForRemoval = new LinkedHashMap<>();
        List<ExchangeMailbox> lostMailboxes = markNotFound(di, ExchangeMailbox.class, ExchangeMailbox::getUpdated,
                Office365Constants.TYPE.OFFICE365_EXCHANGE_MAILBOX, timestamp, plannedForRemoval);
        if (!lostMailboxes.isEmpty()) {
            // Folders of lost mailboxes are planned for removal, but their own condition is not
            // changed.
            plan(plannedForRemoval, Office365Constants.TYPE.OFFICE365_EXCHANGE_FOLDER,
                    gr.getMultipleByAttribute(ExchangeFolder.class, null, new Object[]{"mailbox", lostMailboxes}));
        }
        markNotFound(di, OneDrive.class, OneDrive::getUpdated, Office365Constants.TYPE.OFFICE365_ONE_DRIVE, timestamp, plannedForRemoval);
        markNotFound(di, SharePoint.class, SharePoint::getUpdated, Office365Constants.TYPE.OFFICE365_SHARE_POINT, timestamp, plannedForRemoval);
        List<Team> lostTeams = markNotFound(di, Team.class, Team::getUpdated, Office365Constants.TYPE.OFFICE365_TEAM, timestamp,
                plannedForRemoval);
        if (!lostTeams.isEmpty()) {
            plan(plannedForRemoval, Office365Constants.TYPE.OFFICE365_TEAM_CHANNEL,
                    gr.getMultipleByAttribute(TeamChannel.class, null, new Object[]{"team", lostTeams}));
        }
        // Groups of disabled services are planned for removal without being marked NOT_FOUND. With
        // no services enabled, every group of the tenant is planned.
        Set<Office365TypeGroup.TYPE> enabledTypes = getTypeGroupTypes(di.getDiscoveryServices());
        List<Office365TypeGroup> disabledGroups = new ArrayList<>();
        for (Office365TypeGroup group : office365TypeGroupService.getByDiscoveryItem(di)) {
            if (!enabledTypes.contains(group.getType())) {
                disabledGroups.add(group);
            }
        }
        plan(plannedForRemoval, Office365Constants.TYPE.OFFICE365_TYPE_GROUP, disabledGroups);
        return plannedForRemoval;
    }

    private <T extends Hierarchical> List<T> markNotFound(Office365DiscoveryItem di, Class<T> clazz, Function<T, DateTime> getUpdated,
            Office365Constants.TYPE type, DateTime timestamp, Map<HasTypeId, Set<Long>> plannedForRemoval) {
        List<T> lost = new ArrayList<>();
        for (T item : gr.getMultipleByAttribute(clazz, null, "discoveryItem", di)) {
            DateTime updated = getUpdated.apply(item);
            // A null timestamp counts as lost and a timestamp equal to the run's does not. Rows
            // already NOT_FOUND are marked and planned again on every run.
            if (updated == null || updated.isBefore(timestamp)) {
                item.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                gr.save(item);
                lost.add(item);
            }
        }
        plan(plannedForRemoval, type, lost);
        return lost;
    }

    private static void plan(Map<HasTypeId, Set<Long>> plannedForRemoval, Office365Constants.TYPE type, List<?> items) {
        // An empty list adds no key. Ids of the same type are merged into one set, and every item
        // must be Identifiable for the cast to work.
        if (!items.isEmpty()) {
            Set<Long> ids = plannedForRemoval.computeIfAbsent(type, t -> new HashSet<>());
            for (Object item : items) {
                ids.add(((Identifiable) item).getId());
            }
        }
    }

    /**
     * The type groups the enabled services keep.
     */
    static Set<Office365TypeGroup.TYPE> getTypeGroupTypes(List<Office365DiscoveryItem.DISCOVERY_SERVICE> services) {
        Set<Office365TypeGroup.TYPE> types = new HashSet<>();
        for (Office365DiscoveryItem.DISCOVERY_SERVICE service : services) {
            // Each service maps to the root and child groups it creates during discovery, so a
            // listed service keeps its whole subtree. A service listed twice adds nothing more.
            switch (service) {
                case EXCHANGE:
                    Collections.addAll(types, Office365TypeGroup.TYPE.MAILBOX, Office365TypeGroup.TYPE.USER_MAILBOX,
                            Office365TypeGroup.TYPE.GROUP_MAILBOX, Office365TypeGroup.TYPE.OTHER_MAILBOX);
                    break;
                case ONE_DRIVE:
                    Collections.addAll(types, Office365TypeGroup.TYPE.ONE_DRIVE, Office365TypeGroup.TYPE.USER_DRIVE);
                    break;
                case SHARE_POINT:
                    Collections.addAll(types, Office365TypeGroup.TYPE.SHARE_POINT_SITE, Office365TypeGroup.TYPE.SHARE_POINT_PERSONAL,
                            Office365TypeGroup.TYPE.SHARE_POINT_NON_PERSONAL, Office365TypeGroup.TYPE.SHARE_POINT_GROUP);
                    break;
                case TEAMS:
                    types.add(Office365TypeGroup.TYPE.TEAM);
                    break;
            }
        }
        return types;
    }

    private void removeNotFound(Office365DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) {
        try {
            // The filter runs first so the removal only sees what is still planned. A failure in
            // either step is logged, and the tenant can still end OK.
            filterRemoveListOperation.run(plannedForRemoval);
            removeNotFoundItemsOperation.removeItems(di, plannedForRemoval);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * The alarm that names the cause. The narrow sign-in errors are tested before the broad ones
     * that include them.
     */
    private AbstractEvent toAlarm(Office365DiscoveryItem di, Throwable t) {
        // The whole cause chain is searched, so a wrapped duplicate still maps to EventError392.
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof DuplicateAccountException) {
                return new EventError392(di);
            }
        }
        Throwable rootCause = Utils.getRootCause(t);
        if (Office365Utils.isNotConsentedClienIdException(rootCause)) {
            return new EventError312(di);
        } else if (Office365Utils.isKeyExpiredException(rootCause)) {
            return new EventError356(di);
        } else if (Office365Utils.isCertificateExpiredException(rootCause) || Office365Utils.isCertificateInvalidException(rootCause)) {
            return new EventError358(di);
        } else if (Office365Utils.isNotAuthorizedException(rootCause)) {
            // A sign-in failure while a critical edit is pending is blamed on the new parameters
            // rather than on the login.
            return di.getStateInfo().getChangeStatus().changeIsPending() ? new Office365CannotEditParametersAlarm(di)
                    : new Office365InvalidLoginAlarm(di);
        } else if (Office365Utils.isAccessDeniedException(rootCause)) {
            return new Office365AccessDeniedAlarm(di);
        } else if (Office365Utils.isNotLicensedException(rootCause)) {
            return new Office365HasNoLicenseAlarm(di);
        } else if (Office365Utils.isConnectionException(t)) {
            return new Office365CannotConnectAlarm(di);
        }
        // Any cause no check matches falls back to the generic error, described by its root cause.
        return new EventError63(di, getDiTypeName(), Utils.getDescription(rootCause));
    }

    private void report(Office365DiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, AbstractEvent alarm) {
        try {
            boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
            boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
            // A failure while reporting, a null target included, is caught below and only logged.
            if (preferredErrorTarget.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                // The title is chosen in order: a new item cannot be added, an item with pending
                // edits cannot be edited, and any other item cannot be refreshed.
                String title = Lang.get(isNew ? "office365.event.di.cannot.add.title" : hasChanges ? "office365.event.di.cannot.edit.title"
                        : "office365.event.di.cannot.refresh.title", di.getName());
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Another discovery item already holds the same application of the same tenant.
     */
    private static class DuplicateAccountException extends Exception {
    }
}
