/*
 * Manages Active Directory group records through the generic resolver. Listing filters all groups
 * by state and tenant in memory. The three bulk changes (enable or disable, delete, assign a role)
 * first resolve every requested id through load, then update each group and carry the same change
 * to the users that users finds for it. Deletion asks CanRemoveADGroupOperation about every group
 * before anything is marked. Errors come out as AdGroupServiceException; in delete and role
 * assignment the service's own exceptions are rethrown as they are so their localized messages
 * survive.
 */
package com.company.product.services.security.ad.adgroup.core;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.security.UserRoleUtils;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.call.AssignRoleForADGroupsRequest;
import com.company.product.services.security.ad.adgroup.core.call.DeleteADGroupsRequest;
import com.company.product.services.security.ad.adgroup.core.call.DisableADGroupsRequest;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.ad.adgroup.core.operation.CanRemoveADGroupOperation;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Active Directory groups: listing, enabling and disabling, deleting and giving them a role. The
 * users of a group follow it.
 */
@Service
public class ADGroupService {

    /**
     * Used for every read and save of groups, users and roles in this service.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Decides for each group whether deleteADGroups may go ahead.
     */
    @Autowired
    private CanRemoveADGroupOperation canRemoveADGroupOperation;

    /**
     * Groups not deleted, of the tenant or, without a tenant, of all tenants.
     */
    public List<ADGroup> getAllGroups(@N String tid) throws AdGroupServiceException {
        try {
            List<ADGroup> result = new ArrayList<>();
            // Every group is loaded and filtered here. Example: with tid "t1", a group of tenant
            // t1 is kept, while a group with no tenant or of tenant t2 is dropped; with tid null
            // only deleted groups are dropped.
            for (ADGroup group : gr.getAll(ADGroup.class)) {
                if (!ADGroup.STATE.DELETED.equals(group.getState())
                    && (tid == null || (group.getTenant() != null && tid.equals(group.getTenant().getUuid())))) {
                    result.add(group);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new AdGroupServiceException(t);
        }
    }

    /**
     * A group cannot be used while it, its domain or its role (by license) is disabled.
     */
    public boolean isDisabledADGroup(@N ADGroup.STATE state, @N ADDomain.STATE adDomainState, @N Boolean roleDisabledByUnsupportedLicense) {
        // Each check calls equals on a constant, so a null argument counts as not disabled; any
        // one of the three conditions is enough to report the group disabled.
        return ADGroup.STATE.DISABLED.equals(state) || ADDomain.STATE.DISABLED.equals(adDomainState)
               || Boolean.TRUE.equals(roleDisabledByUnsupportedLicense);
    }

    /**
     * Sets each group to ENABLED or DISABLED as request.isEnable says, and gives its users the
     * matching disabled flag and state plus a fresh permissions-changed time. load resolves every
     * id before the first save, so an unknown id changes nothing.
     */
    public void disableADGroups(DisableADGroupsRequest request) throws AdGroupServiceException {
        try {
            for (ADGroup group : load(request.getIds())) {
                group.setState(request.isEnable() ? ADGroup.STATE.ENABLED : ADGroup.STATE.DISABLED).setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.save(group);
                // Users are looked up after their group is saved and are saved one by one.
                for (User user : users(group)) {
                    user.setDisabled(!request.isEnable()).setState(request.isEnable() ? User.STATE.ENABLED : User.STATE.DISABLED)
                        .setPermissionsChanged(DatetimeUtils.getCurrentDatetime());
                    gr.save(user);
                }
            }
        } catch (Throwable t) {
            throw new AdGroupServiceException(t);
        }
    }

    /**
     * Marks the groups and their users deleted; a group still referenced elsewhere is refused.
     */
    public void deleteADGroups(DeleteADGroupsRequest request) throws AdGroupServiceException {
        try {
            // load fails on the first unknown id before anything is written.
            List<ADGroup> groups = load(request.getIds());
            // All groups are checked before any is marked, so one refused group leaves the whole
            // request unapplied; the error message names that group.
            for (ADGroup group : groups) {
                if (!canRemoveADGroupOperation.run(group)) {
                    throw new AdGroupServiceException(Lang.get("services.ad.group.cannot.remove", group.getName()));
                }
            }
            // Each group's users are marked and saved first; the groups are then marked and saved
            // together in one call.
            for (ADGroup group : groups) {
                List<User> users = users(group);
                UserRoleUtils.markDeletedUsers(users, false);
                gr.save(users);
            }
            UserRoleUtils.markDeletedForADGroups(groups, true);
            gr.save(groups);
        } catch (AdGroupServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new AdGroupServiceException(t);
        }
    }

    /**
     * Gives the groups and their users the role; the users' permissions are renewed.
     */
    public void assignRoleForADGroups(AssignRoleForADGroupsRequest request) throws AdGroupServiceException {
        try {
            // The role is resolved before any group, so a missing role fails the request with
            // nothing changed.
            Role role = gr.get(Role.class, request.getRoleId());
            if (role == null) {
                throw new AdGroupServiceException(Lang.get("common.no.item"));
            }
            for (ADGroup group : load(request.getIds())) {
                // The group and all its users get the same role object, and each user's
                // permissions-changed time moves to now.
                group.setRole(role).setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.save(group);
                for (User user : users(group)) {
                    user.setRole(role).setPermissionsChanged(DatetimeUtils.getCurrentDatetime());
                    gr.save(user);
                }
            }
        } catch (AdGroupServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new AdGroupServiceException(t);
        }
    }

    /**
     * Resolves the ids into groups in request order. One missing id fails the whole call with the
     * no-item message, and an empty array gives an empty list, so the caller then does nothing.
     */
    private List<ADGroup> load(Long[] ids) throws AdGroupServiceException {
        List<ADGroup> groups = new ArrayList<>(ids.length);
        for (Long id : ids) {
            ADGroup group = gr.get(ADGroup.class, id);
            if (group == null) {
                throw new AdGroupServiceException(Lang.get("common.no.item"));
            }
            groups.add(group);
        }
        return groups;
    }

    private List<User> users(ADGroup group) {
        // Returns every user whose group attribute is this group, whatever that user's state; no
        // restriction is passed.
        return gr.getMultipleByAttribute(User.class, null, User.GROUP_FIELD, group);
    }
}
