/*
 * Performs role management: creating, updating, deleting and cloning roles, and moving users and
 * AD groups from one role to another. Every public method catches any Throwable and rethrows it
 * wrapped in a RoleServiceException, so callers see a single checked exception type. Update and
 * delete lock the role exclusively, and reassignment locks every affected user or group, before
 * anything is changed. Each of these releases its lock in finally. Each completed change is
 * reported to the alerter with a message key and the affected names.
 */
package com.company.product.services.security.role.core.operation;

import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.UserRoleUtils;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.RoleServiceException;
import com.company.product.services.security.role.core.call.CloneRoleRequest;
import com.company.product.services.security.role.core.call.CreateRoleRequest;
import com.company.product.services.security.role.core.call.UpdateRoleRequest;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ManageRoleOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterUsersRoles")
    private Alerter alerter;

    @Autowired
    protected LockService lockService;

    /**
     * Used only to push new permissions to the currently logged-in user in updateRole.
     */
    @Autowired
    protected AuthenticationService authenticationService;

    /**
     * Builds a NORMAL, non-administrator role from the request, stamps added and updated, saves it
     * and returns its generated id. The value returned by gr.save is reassigned to role, so the id
     * is read from the saved instance. A null permissions array makes Arrays.asList throw, and
     * that failure is wrapped like any other.
     */
    public Long createRole(CreateRoleRequest request) throws RoleServiceException {
        try {
            Role role = new Role()
                    .setName(request.getName())
                    .setType(Role.TYPE.NORMAL)
                    .setPermissions(Arrays.asList(request.getPermissions()))
                    .setAdministrator(false)
                    .setDescription(request.getDescription())
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setUpdated(DatetimeUtils.getCurrentDatetime());

            // A null tenant UUID gives ALL, and the master flag is then never read. Otherwise the
            // master flag gives MASTER with no tenant, and anything else gives NORMAL bound to the
            // tenant looked up by UUID.
            if (request.getTenantUuid() == null) {
                role.setTenantType(Role.TENANT_TYPE.ALL);
            } else if (request.isMasterTenant()) {
                role.setTenantType(Role.TENANT_TYPE.MASTER);
            } else {
                role.setTenantType(Role.TENANT_TYPE.NORMAL);
                role.setTenant(gr.getByUuid(Tenant.class, request.getTenantUuid()));
            }

            role = gr.save(role);

            // Permissions are joined with commas, so ["a", "b"] is logged as "a,b".
            alerter.l7info("services.role.create", role.getName(), String.join(",", role.getPermissions()));
            return role.getId();
        } catch (Throwable e) {
            throw new RoleServiceException(e);
        }
    }

    /**
     * The role must exist. lock stays null if the lookup or the existence check fails, and unlock
     * is called in finally in every case.
     */
    public void deleteRole(Long roleId) throws RoleServiceException {
        LockResult lock = null;
        try {

            Role role = gr.get(Role.class, roleId);
            ValidationUtils.assertNotNull(role, "common.no.item");

            lock = lockExclusively(role, toLockOwner(Lang.get("services.role.lock.delete.role")), LockingConstants.LOCK_REASON.DELETE);

            // Removal happens only while the exclusive DELETE lock is held, and the alert is sent
            // only if removal did not throw.
            gr.removeAndFlush(role);

            alerter.l7info("services.role.delete", role.getName());
        } catch (Throwable e) {
            throw new RoleServiceException(e);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Overwrites the name, description, permissions and tenant scope of a non-administrator role
     * under an exclusive EDIT lock. It can then flag the role's enabled users for a permission
     * refresh.
     */
    public void updateRole(UpdateRoleRequest request) throws RoleServiceException {
        LockResult lock = null;
        try {

            Role role = gr.get(Role.class, request.getId());
            ValidationUtils.assertNotNull(role, "common.no.item");
            // This check runs before locking. The RoleServiceException thrown here is caught below
            // and wrapped again, so callers find it as the cause.
            if (role.getAdministrator()) {
                throw new RoleServiceException(Lang.get("services.role.no.admin.role"));
            }

            lock = lockExclusively(role, toLockOwner(Lang.get("services.role.lock.update.role")), LockingConstants.LOCK_REASON.EDIT);

            role.setName(request.getName())
                    .setDescription(request.getDescription())
                    .setPermissions(Arrays.asList(request.getPermissions()))
                    .setUpdated(DatetimeUtils.getCurrentDatetime());

            // Unlike createRole, the ALL and MASTER branches clear the tenant explicitly, so a
            // role moved off NORMAL does not keep its old tenant.
            if (request.getTenantUuid() == null) {
                role.setTenantType(Role.TENANT_TYPE.ALL);
                role.setTenant(null);
            } else if (request.isMasterTenant()) {
                role.setTenantType(Role.TENANT_TYPE.MASTER);
                role.setTenant(null);
            } else {
                role.setTenantType(Role.TENANT_TYPE.NORMAL);
                role.setTenant(gr.getByUuid(Tenant.class, request.getTenantUuid()));
            }

            gr.save(role);

            alerter.l7info("services.role.update", role.getName(), String.join(",", role.getPermissions()));

            // Only ENABLED users of the role are handled. Each one except the current user gets a
            // permissionsChanged timestamp. The current user is not stamped and instead has the
            // new permissions applied at once. All of them, including the current user, are saved
            // and listed by login in the alert.
            if (request.isPermissionsChanged()) {
                List<User> users = gr.getMultipleByAttribute(User.class, null,
                        "role", role,
                        "state", User.STATE.ENABLED);
                User currentUser = null;
                for (User user : users) {
                    if (AuthenticationService.isCurrentUser(user.getId())) {
                        currentUser = user;
                        continue;
                    }
                    user.setPermissionsChanged(DatetimeUtils.getCurrentDatetime());
                }
                gr.save(users);
                alerter.l7info("services.user.be.changed.permission.by.role", users.stream().map(User::getLogin).collect(Collectors.joining(",")), role.getName());

                // the current user gets the changed permissions applied right away
                if (currentUser != null) {
                    authenticationService.applyPermissionsToCurrentlyLoggedUser(currentUser, role);
                }
            }

        } catch (Throwable t) {
            throw new RoleServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Creates a non-administrator NORMAL role with the requested name, copying description,
     * permissions, tenant and tenant type from the existing role. isBuiltin is left unset, the
     * source role is not locked and the new id is not returned.
     */
    public void cloneRole(CloneRoleRequest request) throws RoleServiceException {
        try {

            Role role = gr.get(Role.class, request.getId());
            ValidationUtils.assertNotNull(role, "common.no.item");

            // toArray fills a fresh array and Arrays.asList wraps that array, so the copy gets its
            // own permissions list rather than the source role's instance.
            Role newRole = new Role()
                    .setName(request.getRoleName())
                    .setType(Role.TYPE.NORMAL)
                    .setDescription(role.getDescription())
                    .setAdministrator(false)
                    .setPermissions(Arrays.asList(role.getPermissions().toArray(new String[0])))
                    .setTenant(role.getTenant())
                    .setTenantType(role.getTenantType())
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setUpdated(DatetimeUtils.getCurrentDatetime());

            gr.save(newRole);

            alerter.l7info("services.role.clone", newRole.getName(), role.getName());
        } catch (Throwable t) {
            throw new RoleServiceException(t);
        }

    }


    /**
     * Moves every user of oldRoleId to newRoleId while holding exclusive EDIT locks on all of
     * them. If no user holds the old role, it returns before locking and lockContainer stays null
     * for the finally block.
     */
    public void assignNewRoleForUsers(Long oldRoleId, Long newRoleId) throws RoleServiceException {
        LockContainer lockContainer = null;
        try {
            Role newRole = gr.get(Role.class, newRoleId);
            Role oldRole = gr.get(Role.class, oldRoleId);

            List<User> users = gr.getMultipleByAttribute(User.class, null, "role", oldRole);

            if (CollectionUtils.isEmpty(users)) {
                return;
            }

            // lock users exclusively
            lockContainer = getLockListExclusively(users, toLockOwner(Lang.get("services.user.lock.assign.role")), LockingConstants.LOCK_REASON.EDIT);
            LockUtils.assertLocked(lockContainer);

            List<String> usernames = new ArrayList<>();
            List<String> usersDeleted = new ArrayList<>();

            // Users in DELETED state never get the new role. If such a user still holds a role,
            // its role and tenant are cleared and it is reported separately. Example: user a
            // (enabled) and user b (deleted, still holding a role) give one reassignment alert
            // naming a and one deleted-user alert naming b.
            gr.write(() -> {
                users.forEach(user -> {
                    if (user.getState() == User.STATE.DELETED) {
                        if (user.getRole() != null) {
                            user.setRole(null).setTenant(null);
                            user.setUpdated(DatetimeUtils.getCurrentDatetime());
                            usersDeleted.add(user.getLogin());
                        }
                        return;
                    }
                    user.setRole(newRole);
                    user.setUpdated(DatetimeUtils.getCurrentDatetime());
                    usernames.add(user.getLogin());
                });

                gr.save(users);

                // Each alert is sent only when its list has names, so a batch of deleted users
                // alone yields only the second alert.
                if (CollectionUtils.isNotEmpty(usernames)) {
                    alerter.l7info("services.role.change.new.role.for.user", String.join(", ", usernames), oldRole.getName(), newRole.getName());
                }
                if (CollectionUtils.isNotEmpty(usersDeleted)) {
                    alerter.l7info("services.role.change.new.role.for.user.deleted", String.join(", ", usersDeleted), oldRole.getName());
                }
            });
        } catch (Throwable t) {
            throw new RoleServiceException(t);
        } finally {
            lockService.unlock(lockContainer);
        }
    }

    /**
     * Follows the same flow as assignNewRoleForUsers, applied to AD groups that hold oldRoleId and
     * reported by group name.
     */
    public void assignNewRoleForADGroups(Long oldRoleId, Long newRoleId) throws RoleServiceException {
        LockContainer lockContainer = null;
        try {
            Role newRole = gr.get(Role.class, newRoleId);
            Role oldRole = gr.get(Role.class, oldRoleId);

            List<ADGroup> adGroups = gr.getMultipleByAttribute(ADGroup.class, null, "role", oldRole);

            if (CollectionUtils.isEmpty(adGroups)) {
                return;
            }

            // lock groups exclusively
            lockContainer = getLockListExclusively(adGroups, toLockOwner(Lang.get("services.ad.group.lock.group.assign.role")), LockingConstants.LOCK_REASON.EDIT);
            LockUtils.assertLocked(lockContainer);

            List<String> groupnames = new ArrayList<>();
            List<String> groupsDeleted = new ArrayList<>();

            gr.write(() -> {
                adGroups.forEach(group -> {
                    if (group.getState() == ADGroup.STATE.DELETED) {
                        if (group.getRole() != null) {
                            group.setRole(null).setTenant(null);
                            group.setUpdated(DatetimeUtils.getCurrentDatetime());
                            groupsDeleted.add(group.getName());
                        }
                        return;
                    }
                    group.setRole(newRole);
                    group.setUpdated(DatetimeUtils.getCurrentDatetime());
                    groupnames.add(group.getName());
                });

                gr.save(adGroups);

                if (CollectionUtils.isNotEmpty(groupnames)) {
                    alerter.l7info("services.role.change.new.role.for.ad.group", String.join(", ", groupnames), oldRole.getName(), newRole.getName());
                }
                if (CollectionUtils.isNotEmpty(groupsDeleted)) {
                    alerter.l7info("services.role.change.new.role.for.ad.group.deleted", String.join(", ", groupsDeleted), oldRole.getName());
                }
            });
        } catch (Throwable t) {
            throw new RoleServiceException(t);
        } finally {
            lockService.unlock(lockContainer);
        }

    }

    /**
     * Requests an exclusive lock on the role for the given owner and reason and returns the result
     * of LockUtils.assertLocked. Callers keep that result to unlock in finally.
     */
    private LockResult lockExclusively(final Role role, final LockOwner owner, final LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        LockResult lock = lockService.lock(LockRequest.exclusive(role, owner, true, lockReason));
        return LockUtils.assertLocked(lock);
    }

    /**
     * The owner label is the localized base message with the action name filled in, such as the
     * delete-role text passed from deleteRole.
     */
    private LockOwner toLockOwner(String actionName) {
        return LockOwner.create(Lang.get("services.role.lock.owner.base", actionName));
    }

    /**
     * Builds lock requests for all items through UserRoleUtils and submits them in one lockService
     * call. Nothing is asserted here, so each caller follows it with LockUtils.assertLocked.
     */
    private LockContainer getLockListExclusively(final List<? extends Identifiable> items, final LockOwner owner, final LockingConstants.LOCK_REASON lockReason) {
        final List<LockRequest> lockRequests = UserRoleUtils.getLockRequests(items, owner, lockReason);
        return lockService.lock(lockRequests, null);
    }
}
