/*
 * Static helpers used for users, roles and AD groups. They build the display name of a role, order
 * parent groups roots first, mark users and groups deleted, and build exclusive lock requests for
 * a batch of items. None of them keep state; the list helpers change the given objects in place.
 */
package com.company.product.services.security;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Helpers shared by users, roles and Active Directory groups.
 */
public final class UserRoleUtils {

    private UserRoleUtils() {
    }

    /**
     * The role name as shown in the master tenant: a role of one tenant names its tenant, a role
     * of all tenants says so. Other tenants see the plain name.
     */
    public static String getRoleName(String roleName, boolean isMasterTenant, @N Role.TENANT_TYPE tenantType, @N String tenantName) {
        // Outside the master tenant, or for master or untyped roles, the plain name comes back
        // unchanged.
        if (!isMasterTenant || tenantType == null || Role.TENANT_TYPE.MASTER.equals(tenantType)) {
            return roleName;
        }
        if (Role.TENANT_TYPE.ALL.equals(tenantType)) {
            return Lang.get("services.role.name.all.tenants", roleName);
        }
        // For example, role Operators of a tenant named T1 gets the localized tenant form with
        // both names; with no tenant name it stays Operators.
        return tenantName == null ? roleName : Lang.get("services.role.name.tenant", roleName, tenantName);
    }

    /**
     * Puts the parents that are no one's child first, so that groups are linked from the top of
     * the tree down.
     */
    public static void sortAdGroupByLevel(List<String> parents, Set<String> children) {
        // The key is false for roots and true for known children, and false sorts first. List.sort
        // is stable, so roots keep their relative order; for example, [B, A] with children {B}
        // becomes [A, B]. A null parent counts as a root.
        parents.sort(Comparator.comparing(parent -> parent != null && children.contains(parent)));
    }

    /**
     * A group without a role was just added (or restored) and takes over its parent's role.
     */
    public static boolean isGroupNotAddedBefore(ADGroup group) {
        return group.getRole() == null;
    }

    /**
     * Marks the users deleted and sets whether they are in an active domain.
     */
    public static void markDeletedUsers(List<User> users, boolean inActiveDomain) {
        for (User user : users) {
            // Every user in the list is changed in place and gets the same active-domain flag.
            user.markDeleted().setInActiveDomain(inActiveDomain);
        }
    }

    public static void markDeletedForADGroups(List<ADGroup> groups, boolean deleted) {
        for (ADGroup group : groups) {
            // Every group gets state DELETED whatever the flag says; the flag only sets the
            // deleted field.
            group.setState(ADGroup.STATE.DELETED).setDeleted(deleted);
        }
    }

    public static List<LockRequest> getLockRequests(List<? extends Identifiable> items, LockOwner owner, LockingConstants.LOCK_REASON lockReason) {
        List<LockRequest> requests = new ArrayList<>(items.size());
        for (Identifiable item : items) {
            // One exclusive request is built per item, all with the same owner and reason, in list
            // order.
            requests.add(LockRequest.exclusive(item, owner, true, lockReason));
        }
        return requests;
    }
}
