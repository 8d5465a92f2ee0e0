package com.company.product.services.security.ad.core;

import com.company.product.services.authentication.core.call.LdapAuthenticateResponse;
import com.company.product.services.authentication.core.ldap.LdapManagementService;
import com.company.product.services.authentication.core.ldap.dto.LdapConnection;
import com.company.product.services.authentication.core.ldap.dto.LdapConnectionInfo;
import com.company.product.services.authentication.core.ldap.dto.LdapGroup;
import com.company.product.services.authentication.core.ldap.dto.LdapUserAccount;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.i18n.Lang;
import com.company.product.services.security.UserRoleUtils;
import com.company.product.services.security.ad.AbstractActiveDirectoryService;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.AdGroupServiceException;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ActiveDirectoryService extends AbstractActiveDirectoryService {

    /**
     * Synchronizes every enabled AD domain with its domain controller, one domain at a time. Each
     * domain is handled under its own exclusive lock. Errors are passed to the alerter and nothing
     * is thrown out of this method.
     */
    public void synchronizeActiveDirectory() throws AdGroupServiceException {
        try {

            List<ADDomain> adDomains = getADDomainActive();
            if (adDomains == null) {
                return; // no AD domains to sync
            }
            /*
             * Push all events about algorithm of active directory synchronization.
             */
            StringBuilder logStr = new StringBuilder();
            // The log text gathers one line per step and is emitted only once the loop has
            // completed.
            logStr.append(Lang.get("services.ad.sync.ad.starts"));
            // Each domain has its own try block, so a failure in one is alerted and the loop goes
            // on with the next domain. The failed domain's lock and connection are still released.
            for (ADDomain adDomain : adDomains) {
                LdapConnection connection = null;
                LockResult lockDomain = null;
                try {
                    // check password available
                    if (adDomain == null || adDomain.getPassword() == null) {
                        continue;
                    }
                    // Order matters below. LDAP data is fetched before the lock is taken, and the
                    // lock covers all database changes. Groups are reset first so every parent
                    // starts empty, then deleted or renamed, then created. Parent links are
                    // rebuilt only after that, so new and restored groups exist when looked up by
                    // name or sid. Users and stale integrated group names are pruned last.
                    logStr.append(Lang.get("services.ad.sync.ad.starts.each.domain", adDomain.toString()));
                    // create LdapConnection
                    connection = createLdapConnection(adDomain);
                    // fetch Domain Group basing on integrated group information
                    List<LdapGroup> domainGroups = fetchGroups(
                            connection,
                            LdapManagementService.extractGroupsAsList(adDomain.getIntegratedGroups())
                    );
                    // for update parent information relationship
                    Map<String, String> childParents = extractParentGroups(domainGroups);
                    // lock
                    lockDomain = lockExclusively(adDomain, toLockOwner(Lang.get("services.ad.sync.lock.fetch.data")), LockingConstants.LOCK_REASON.EDIT);

                    /*
                     * reset all ADgroup in this adDomain in DB and correct 2 fields "role and parent" belong to it
                     * Know that it was executed under lock
                     */
                    Collection<ADGroup> localGroups = resetADGroupsInDomain(adDomain);

                    // create
                    List<String> groupsAddedSid = new ArrayList<>();

                    // delete all localGroups that not in Ldap domain groups
                    // automatic delete all user in these groups as well
                    // update new name for changed information.
                    markLocalGroupsDeletedAndUpdateInfoGroups(domainGroups, localGroups);

                    // create local groups base on data domain groups, not local group
                    // store new groups sid added to system
                    createLocalGroups(adDomain, domainGroups, localGroups, groupsAddedSid);

                    // Build relationship groups sid and group name, belong to this adDomain
                    Map<String, String> mapsSid = getMapGroupNameAndSid(domainGroups);

                    // update new relationships
                    updateGroupRelationships(adDomain, childParents, groupsAddedSid, mapsSid);
                    // remove AD users not found in any group on AD
                    deleteUsers(connection, adDomain);
                    // remove invalid/non existing groups on DC
                    removeInvalidGroups(connection, adDomain);

                    logStr.append(Lang.get("services.ad.sync.done.for.each.domain", adDomain.getDomainName()));

                } catch (Throwable t) {
                    alerter.error(t);
                } finally {
                    // release lock
                    lockService.unlock(lockDomain);

                    // Null when createLdapConnection failed; that method has already closed any
                    // connection it opened.
                    if (connection != null) {
                        connection.close();
                    }
                }
            }
            logStr.append(Lang.get("services.ad.sync.done"));
            alerter.l7info(logStr.toString());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Reset list of group in adDomain basing on information on DB
     *
     * @param adDomain ADDomain need to reset group
     */
    private Collection<ADGroup> resetADGroupsInDomain(ADDomain adDomain) {

        // Loads every group of the domain whatever its state, so groups in state DELETED are reset
        // too.
        List<ADGroup> localGroups = gr.getMultipleByAttribute(ADGroup.class, /*fields null*/null, "adDomain", adDomain);
        for (ADGroup localGroup : localGroups) {
            // Every parent link is cleared and rebuilt later from the current LDAP hierarchy, so a
            // group that lost its parent on the DC ends up without one.
            localGroup.setParent(null);
            /* Parent is set again later according to the grouping structure.
             * Groups in state DELETED also lose their role. */
            if (localGroup.getRole() != null && ADGroup.STATE.DELETED == localGroup.getState()) {
                localGroup.setRole(null);
            }
        }
        return gr.save(localGroups);
    }

    /**
     * Returns null in two cases: silently when no domain exists, and with an error log when none
     * is ENABLED. The caller treats both as nothing to sync.
     */
    private List<ADDomain> getADDomainActive() {
        // If there are no AD domains, do nothing
        if (gr.getInstanceCount(ADDomain.class).intValue() == 0) {
            return null;
        }
        //Get all active ad domains
        List<ADDomain> adDomainList = gr.getMultipleByAttribute(ADDomain.class, null, "state",   ADDomain.STATE.ENABLED);
        if (CollectionUtils.isNullOrEmpty(adDomainList)) {
            alerter.l7error("services.ad.domain.data.no.active.domain");
            return null;
        }
        alerter.l7info("services.ad.sync.domain.dump", CollectionUtils.toString(adDomainList.stream().map(ADDomain::toString).collect(Collectors.toList())));
        return adDomainList;
    }

    /**
     * Finds a reachable controller, authenticates with the domain's stored account and returns the
     * open connection. Any failure is thrown as AdGroupServiceException. The finally block records
     * the domain's connection state on every path, success included.
     */
    private LdapConnection createLdapConnection(ADDomain adDomain) throws AdGroupServiceException {
        LdapConnection connection = null;
        String alertDescription = "";
        try {
            String ldapServer = ldapManagementService.getLdapServer(adDomain.getDomainName(),
                    adDomain.getPreferredDc(),
                    adDomain.isUseLdaps()
            );
            if (ldapServer == null) {
                alerter.l7error("services.ad.cannot.start.due.to.connection.error", StringUtils.firstNonBlank(adDomain.getDomainName(), adDomain.getPreferredDc()));
                alertDescription = Lang.get("services.auth.ad.login.domain.controller.not.reachable");
                throw  new AdGroupServiceException(alertDescription);
            }
            LdapAuthenticateResponse response = ldapManagementService.authenticate(new LdapConnectionInfo(
                    ldapServer,
                    adDomain.getDomainName(),
                    adDomain.getUserName(),
                    adDomain.getPassword(),
                    ldapManagementService.getFollowReferralsModeOption()
            ));
            // error password
            if (!response.isSuccess()) {
                // print all for logging
                alerter.l7error("services.ad.cannot.start.due.to.incorrect.credentials", StringUtils.firstNonBlank(adDomain.getDomainName(), adDomain.getPreferredDc()));
                alertDescription = Lang.get("services.auth.ad.login.domain.invalid.credentials");
                throw new AdGroupServiceException(response.getReason());
            }
            connection = response.getConnection();
            alerter.l7info("services.auth.ad.login.domain.controller.connect.successfully", adDomain.getDomainName(), adDomain.getPreferredDc());
            return connection;
        } catch (Throwable t) {
            // Every failure ends here, including the two thrown above, so the description handed
            // to the finally block is this exception's text. The connection is closed because the
            // caller never receives it.
            alertDescription = t.toString();
            if (connection != null) {
                connection.close();
            }
            throw new AdGroupServiceException(t);
        } finally {
            updateAdDomainConnectionStateAndAlert(adDomain, alertDescription);
        }
    }

    /*
     *
     * Any activities now performed under corresponding lock
     *
     */

    /**
     * This algorithm try sort parent group by depth. After loop by depth, need to loop and update parent information
     * relationship in parent Name list. Algorithm only terminate in 2 case:
     *   -  Cannot find parent in child list
     *   -  Parent Name lists is empty.
     * Before looping perform, need to sort Ldap Groups by depth. Because there is a case, some parent group exist, but cannot
     * find its children, then it is easier to base on depth. With depth equal 0 is root group, has not parent
     *
     * @param adDomain     : need to update
     * @param childParents : relationship in form pair(child, parent)
     * @param groupsAddedSid : store sid of groups that have status changed (added, new changed state)
     * @param mapsSid      : pair(group name, sid)
     */
    private void updateGroupRelationships(ADDomain adDomain, Map<String, String> childParents,
                                          List<String> groupsAddedSid, Map<String, String> mapsSid) {

        alerter.l7info("services.ad.sync.update.parent.relationship.start");
        // Parents are deduplicated because many children can share one parent. With a null map
        // both collections start empty and the loop is skipped.
        Set<String> children = childParents != null ? childParents.keySet() : new HashSet<>();
        List<String> parents = childParents != null ? childParents.values().stream().distinct().collect(Collectors.toList()) : new ArrayList<>();

        // Each while pass links at most one parent, so the loop is bounded by the number of
        // distinct parents. Parents that are never found stay in the list and are reported after
        // the loop.
        int maxNumIterate = parents.size();
        while (!parents.isEmpty() && maxNumIterate > 0) {

            UserRoleUtils.sortAdGroupByLevel(parents, children);

            maxNumIterate--;
            for (String parent : parents) {
                ADGroup parentGroup = gr.getSingleByAttribute(ADGroup.class, null,
                        "name", parent,
                        "adDomain", adDomain);
                if (parentGroup == null) {
                    alerter.l7warn("services.ad.sync.cannot.find.parent.group.with.name", parent, adDomain.getName());
                    // When the name lookup misses, the sid taken from the LDAP groups is tried
                    // next; the parent is skipped when neither finds it.
                    if (parent != null && mapsSid.get(parent) != null) {
                        parentGroup = gr.getSingleByAttribute(ADGroup.class, null, "sid", mapsSid.get(parent), "adDomain", adDomain);
                        if (parentGroup == null) {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }
                // Each matching child gets a descriptive name built from the parent's, e.g. parent
                // "Root" and child "Sales" give "Root\Sales". All of them are saved together after
                // the scan.
                List<ADGroup> beUpdated = new ArrayList<>();
                for (String child : children) {
                    if (childParents.get(child).equalsIgnoreCase(parent)) {
                        ADGroup childGroup = gr.getSingleByAttribute(ADGroup.class, null,
                                "name", child,
                                "adDomain", adDomain);
                        if (childGroup == null) {
                            alerter.l7warn("services.ad.sync.cannot.find.group.with.name", child, adDomain.getName());
                            if (child != null && mapsSid.get(child) != null) {
                                childGroup = gr.getSingleByAttribute(ADGroup.class, null, "sid", mapsSid.get(child), "adDomain", adDomain);
                                if (childGroup == null) {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        }
                        // update new descriptiveName group
                        childGroup.setDescriptiveName(parentGroup.getDescriptiveName() + "\\" + childGroup.getName()).setParent(parentGroup);
                        // if group is new added or state changed to `ACTIVE`, updated newly role of parent
                        if (UserRoleUtils.isGroupNotAddedBefore(childGroup)) {
                            // Only here does a child take over the parent's role and tenant; when
                            // the check above is false, the child keeps its current ones.
                            childGroup.setRole(parentGroup.getRole());
                            childGroup.setTenant(parentGroup.getTenant());
                        }
                        beUpdated.add(childGroup);
                        // Only groups created or restored in this run get the membership log line.
                        if (groupsAddedSid.contains(childGroup.getSid())) {
                            alerter.l7info("services.ad.sync.group.added.to.group", childGroup.getName(), parentGroup.getName());
                        }
                    }
                }
                gr.save(beUpdated);
                // When the map is present, children is its key view, so removing linked names also
                // drops their entries and stops them matching a later parent.
                beUpdated.forEach(item -> children.remove(item.getName()));
                // Removing from the list being iterated works only because the loop leaves right
                // after; another for-each step over a fail-fast list such as ArrayList would throw
                // ConcurrentModificationException.
                parents.remove(parent);
                break; // break parent for each to loop again in outside while.
            }
        }
        alerter.l7info("services.ad.sync.updating.parent.for.groups.finish");
        if (parents.size() > 0) {
            // out of error for what is wrong => saving to log.
            alerter.l7warn("services.ad.sync.parent.groups.not.processed.completely", parents.stream().filter(Objects::nonNull).collect(Collectors.joining(",")));
        }
    }

    /**
     * Remove all local groups that not in new ldap domain groups
     * Synchronize all local groups information to new information in ldap domain groups
     * => synchronization default state value of row, group name
     *
     * @param domainGroups : new Group data
     * @param localGroups  : local group data
     */
    private void markLocalGroupsDeletedAndUpdateInfoGroups(List<LdapGroup> domainGroups, Collection<ADGroup> localGroups) {
        List<ADGroup> groupsToBeDeleted = new ArrayList<>();
        List<ADGroup> groupsToUpdate = new ArrayList<>();

        alerter.l7info("services.ad.sync.mark.deleted.group.start");
        for (ADGroup localGroup : localGroups) {
            // if not exist in LDAP, delete local
            Optional<LdapGroup> first = domainGroups.stream().filter(domainGroup -> localGroup.getSid().equals(domainGroup.getSid())).findFirst();
            if (!first.isPresent()) { // group not valid => delete and remove resources belong to it
                // Users of a vanished group are marked deleted and saved right away, before the
                // group itself is marked below.
                List<User> users = gr.getMultipleByAttribute(User.class, null, "adGroup.id", localGroup.getId());
                if (CollectionUtils.isNotNullAndNotEmpty(users)) {
                    UserRoleUtils.markDeletedUsers(users, false);
                    gr.save(users);
                    String collect = users.stream().filter(Objects::nonNull).map(User::getLogin).collect(Collectors.joining(","));
                    alerter.l7info("services.ad.sync.remove.users.out.of.groups", collect, localGroup.getName());
                }
                groupsToBeDeleted.add(localGroup);

                continue;
            }
            // check rename group
            if (!first.get().getName().equals(localGroup.getName())) {
                // add group to update list info group
                localGroup.setName(first.get().getName()).setUpdated(DatetimeUtils.getCurrentDatetime());
                alerter.l7info("services.ad.sync.group.change.name", localGroup.getName(), localGroup.getSid(), first.get().getName());
                groupsToUpdate.add(localGroup);
            }
        }

        // Vanished groups stay in the database in DELETED state; createLocalGroups restores a
        // group whose getDeleted() is true when its sid shows up on the DC again.
        if (CollectionUtils.isNotNullAndNotEmpty(groupsToBeDeleted)) {
            List<User> deletedUsers = new ArrayList<>();
            for (ADGroup group : groupsToBeDeleted) {
                deletedUsers.addAll(gr.getMultipleByAttribute(User.class, null,
                        "adGroup", group,
                        // Because user belong to groups have already in eb_user_group
                        "isInActiveDomain", true));
            }
            // Delete every users in groups have been deleted on DC
            UserRoleUtils.markDeletedUsers(deletedUsers, false);
            // Set DELETED state for all groups deleted on DC
            UserRoleUtils.markDeletedForADGroups(groupsToBeDeleted, true);

            if (CollectionUtils.isNotNullAndNotEmpty(deletedUsers)) {
                gr.save(deletedUsers);
            }
            if (CollectionUtils.isNotNullAndNotEmpty(groupsToBeDeleted)) {
                gr.save(groupsToBeDeleted);
            }
            alerter.l7info("services.ad.sync.update.deleted.groups.finish", groupsToBeDeleted.stream().filter(Objects::nonNull).map(ADGroup::getName).collect(Collectors.joining(",")));
            alerter.l7info("services.ad.sync.mark.deleted.group.finish");
        }
        if (CollectionUtils.isNotNullAndNotEmpty(groupsToUpdate)) {
            gr.save(groupsToUpdate);
            alerter.l7info("services.ad.sync.update.info.groups.finish", groupsToUpdate.stream().filter(Objects::nonNull).map(ADGroup::getName).collect(Collectors.joining(",")));
        }
    }


    /**
     * From domain groups, check group info is new to update all info local into database
     *
     * @param adDomain     : relationship
     * @param domainGroups : new group data
     * @param localGroups  : current local group data
     * @param groupsAddedSid : list of sid added to system
     */
    private void createLocalGroups(ADDomain adDomain, List<LdapGroup> domainGroups, Collection<ADGroup> localGroups,
            List<String> groupsAddedSid) {
        List<ADGroup> groupsNew = new ArrayList<>();

        for (LdapGroup domainGroup : domainGroups) {
            // Matching is by sid against the groups loaded before this run's deletions and
            // renames.
            Optional<ADGroup> first = localGroups.stream().filter(nbrGroup -> nbrGroup.getSid().equals(domainGroup.getSid())).findFirst();
            if (!first.isPresent()) {
                // group not exist on database => add new
                alerter.l7info("services.ad.sync.group.added", domainGroup.getName(), domainGroup.getSid());
                groupsAddedSid.add(domainGroup.getSid());
                groupsNew.add(createAdGroup(adDomain, domainGroup));
                continue;
            }
            // A known sid flagged deleted is restored and recorded as added, so
            // updateGroupRelationships logs it like a new group.
            if (first.get().getDeleted()) {
                // ADGroup on system marked DELETED
                alerter.l7info("services.ad.sync.group.reset.state", domainGroup.getName(), domainGroup.getSid());
                groupsAddedSid.add(domainGroup.getSid());
                groupsNew.add(removeStateDeleted(adDomain, first.get(), domainGroup));
            }
        }

        if (CollectionUtils.isNotNullAndNotEmpty(groupsNew)) {
            gr.save(groupsNew);
            alerter.l7info("services.ad.sync.create.new.groups.finish", groupsNew.stream().filter(Objects::nonNull).map(ADGroup::getName).collect(Collectors.joining(",")));
        }
    }

    private void deleteUsers(LdapConnection connection, ADDomain adDomain) {
        alerter.l7info("services.ad.sync.removing.ad.users.start");
        // Only enabled AD users of this domain that are flagged as in an active domain are
        // candidates for removal.
        List<User> localADUser = gr.getMultipleByAttribute(User.class, null,
                "type", User.TYPE.ACTIVE_DIRECTORY,
                "state", User.STATE.ENABLED, // only sync for enabled users
                "isInActiveDomain", true, // indicate that now synchronization can be performed, because really connect to active domain
                "adDomain", adDomain);

        if (CollectionUtils.isNotNullAndNotEmpty(localADUser)) {
            List<LdapUserAccount> ldapUserAccounts = fetchUsers(connection, null); // fetch all
            // Too many users: fetch again only the accounts of the local users
            if (ldapManagementService.isOverMaximum(ldapUserAccounts.size())) {
                alerter.l7info("services.ad.sync.exceed.maximum.users.supported");
                // Only the part before the first '@' is kept, e.g. the login "user@dom" is
                // searched as "user".
                List<String> filterUsers = localADUser.stream().map(u -> u.getLogin().split("@")[0]).collect(Collectors.toList());
                ldapUserAccounts = fetchUsers(connection, filterUsers);
            }
            doDeleteUsers(ldapUserAccounts, localADUser);
        }
    }

    private void doDeleteUsers(List<LdapUserAccount> ldapUserAccounts, List<User> activeADUser) {
        //using SID and login as user identifiers
        List<String> sids = ldapUserAccounts.stream().map(LdapUserAccount::getSid).filter(Objects::nonNull).collect(Collectors.toList());
        List<String> logins = ldapUserAccounts.stream().map(LdapUserAccount::getLoginName).collect(Collectors.toList());
        // A local user is kept if either its sid or its login matches an LDAP account; only users
        // matching neither are deleted. Null sids are dropped first, so a user without a sid can
        // be kept only by its login.
        List<User> deletedUsers = activeADUser.stream().filter(u -> !sids.contains(u.getSid()) && !logins.contains(u.getLogin())).collect(Collectors.toList());
        if (CollectionUtils.isNotNullAndNotEmpty(deletedUsers)) {
            for (User user : deletedUsers) {
                // These users are removed from the database outright, unlike users of vanished
                // groups, which are only marked deleted.
                gr.remove(user);
                alerter.l7info("services.user.group.remove.user", user.getLogin(), user.getId());
            }
        }

    }

    private void removeInvalidGroups(LdapConnection connection, ADDomain adDomain) {
        alerter.l7info("services.ad.sync.removing.non.existing.groups.start");
        List<String> nonExistingGroups = ldapManagementService.getNonExistingGroups(connection, adDomain.getIntegratedGroups());
        List<String> oldGroups = LdapManagementService.extractGroupsAsList(adDomain.getIntegratedGroups());
        // The domain is saved only when at least one integrated group is missing on the DC. The
        // remaining names keep their order, e.g. A,B,C with B missing becomes "A,C".
        if (CollectionUtils.isNotNullAndNotEmpty(nonExistingGroups)) {
            List<String> remains = new ArrayList<>(oldGroups.size());
            for(String oldGroup: oldGroups) {
                if (!nonExistingGroups.contains(oldGroup)) {
                    remains.add(oldGroup);
                }
            }
            // update list group adDomain does not include groups not exist on DC
            adDomain.setIntegratedGroups(String.join(",", remains));
            gr.save(adDomain);
            alerter.l7info("services.ad.sync.removing.non.existing.groups.finish", String.join(",", nonExistingGroups));
        }

    }


    /**************************************************************************************************
     Helper functions
     **************************************************************************************************/

    private LockOwner toLockOwner(String actionName) {
        return LockOwner.create(Lang.get("services.ad.domain.lock.owner.base", actionName));
    }
}
