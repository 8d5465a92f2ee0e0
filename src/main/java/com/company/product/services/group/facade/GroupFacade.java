/*
 * Exposes group management as a remote API. Each call checks its arguments, looks up Group
 * entities through the generic resolver, then delegates to GroupService and wraps failures in
 * GroupManagementException. Access is guarded by permission checks, and saving and enabling also
 * need licence properties to be on. getGroup is the shared lookup and turns a missing or
 * unresolvable id into a GroupManagementException.
 */
package com.company.product.services.group.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.group.GroupManagement;
import com.company.product.api.services.group.GroupManagementException;
import com.company.product.api.services.group.dto.SaveGroupRequest;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.group.group.GroupService;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(GroupManagement.class)
public class GroupFacade implements GroupManagement {
    @Autowired
    private GroupService groupService;
    @Autowired
    private GenericResolver gr;

    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_GROUP"})
    @Licensed(property = LicensingConstants.PROPERTY.GROUP_CAN_CREATE, value = true)
    public Long save(SaveGroupRequest request)
            throws GroupManagementException {
        // Validation runs before the try, so its failures are not wrapped in
        // GroupManagementException. The name must be non-empty and 1 to 55 characters once
        // trimmed, and id and parentId may each be null or must be a valid id.
        ValidationUtils.assertNotNull(request, "common.error.empty.value", new Object[]{"request"});
        ValidationUtils.assertNullOrValidId(request.getId(), "common.error.valid.id", new Object[]{"request.id"});
        ValidationUtils.assertNullOrValidId(request.getParentId(), "common.error.valid.id", new Object[]{"request.parentId"});
        ValidationUtils.assertNotEmpty(request.getName(), "common.error.empty.value", new Object[]{"request.name"});
        ValidationUtils.assertTrimmedInRange(request.getName(), 1, 55, "common.error.not.in.valid.range",
                new Object[]{"request.name"});
        try {
            // Any failure from the service, checked or not, is rethrown wrapped in
            // GroupManagementException.
            return groupService.save(request);
        } catch (Exception e) {
            throw new GroupManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_GROUP"})
    public void remove(Long id)
            throws GroupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", new Object[]{"id"});
        try {
            // getGroup runs inside the try, so the GroupManagementException for a missing group is
            // wrapped a second time.
            Group group = getGroup(id);
            groupService.remove(group);
        } catch (Exception e) {
            throw new GroupManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_GROUP"})
    public void moveToGroup(Long id, @N Long groupId)
            throws GroupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", new Object[]{"id"});
        // Here the lookups sit outside the try, so their GroupManagementException reaches the
        // caller unwrapped. A null groupId passes a null target instead of failing the lookup.
        Group source = getGroup(id);
        Group target = groupId == null ? null : getGroup(groupId);
        try {
            groupService.moveToGroup(source, target);
        } catch (Exception e) {
            throw new GroupManagementException(e);
        }
    }

    /**
     * A caller holding any one of these job permissions may enable or disable the group.
     */
    @Override
    @RemotingApiMethod(disableBuffering = true)
    @Secured ({"PERMISSION_MANAGE_BACKUP_JOB", "PERMISSION_MANAGE_BACKUP_COPY_JOB", "PERMISSION_MANAGE_REPLICATION_JOB", "PERMISSION_MANAGE_REAL_TIME_REPLICATION_JOB", "PERMISSION_MANAGE_FULL_RECOVERY_JOB", "PERMISSION_MANAGE_REPLICA_FAILBACK_JOB", "PERMISSION_MANAGE_FLASH_BOOT_JOB", "PERMISSION_MANAGE_FAILOVER_TO_REPLICA_JOB", "PERMISSION_MANAGE_SITE_RECOVERY_JOB", "PERMISSION_MANAGE_FROM_TAPE_TO_BACKUP_RECOVERY_JOB", "PERMISSION_MANAGE_ORACLE_DATABASE_RECOVERY_JOB"})
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_ENABLE, value = true)
    public void enable(Long id, boolean enabled)
            throws GroupManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", new Object[]{"id"});
        Group group = getGroup(id);
        try {
            groupService.setEnabledState(group, enabled);
        } catch (Exception e) {
            throw new GroupManagementException(e);
        }
    }

    /**
     * Returns group by id
     *
     * @param id - id of item
     * @return group
     */
    private Group getGroup(Long id)
            throws GroupManagementException {
        Group ret;
        try {
            // A null id skips the resolver and yields null, so the assertion below fails with
            // common.no.item, just as it does for an id that resolves to nothing.
            ret = id != null ? gr.get(Group.class, id) : null;
            ValidationUtils.assertNotNull(ret, "common.no.item", new Object[0]);
        } catch (Exception e) {
            throw new GroupManagementException(e);
        }
        return ret;
    }
}
