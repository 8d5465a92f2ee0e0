/*
 * Counts users who have two-factor authentication on, and removes for good what soft deletes left
 * behind. removeDeletedUsersGroups either runs the cleanup in the caller's thread or queues it as
 * a task under the master system account. doRemoveDeletedUsersGroups removes deleted users before
 * deleted groups, so groups emptied by that first step are removed in the same pass. Results and
 * counts are logged to the users-and-roles alerter.
 */
package com.company.product.services.security.user.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.i18n.Lang;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.user.core.call.RemoveDeletedUsersGroupsRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Management of the users kept in the master tenant.
 */
@Service
public class UsersService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("AlerterUsersRoles")
    private Alerter alerter;

    /**
     * Users (not deleted) that have two-factor authentication on.
     */
    public int countTwoFaEnabled() throws UsersServiceException {
        try {
            int count = 0;
            // The query goes through the twoFaInfo alias on the enabled flag; deleted users are
            // dropped afterwards in memory.
            for (User user : gr.getMultipleByAttribute(User.class, Restriction.withAlias("twoFaInfo"), User.TWO_FA_ENABLED_FIELD, true)) {
                if (!User.STATE.DELETED.equals(user.getState())) {
                    count++;
                }
            }
            return count;
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    /**
     * Removes the users marked deleted, then the deleted Active Directory groups no user belongs to
     * any more.
     */
    public void removeDeletedUsersGroups(RemoveDeletedUsersGroupsRequest request) throws UsersServiceException {
        // In async mode errors never reach the caller; success or failure is reported to the
        // request object instead. In sync mode a failure throws UsersServiceException.
        if (request.isAsync()) {
            taskExecutorService.queue(Lang.get("services.users.task.remove.deleted"), BasicAccountInfo.createMasterSystem(), factory -> {
                try {
                    doRemoveDeletedUsersGroups();
                    request.success();
                } catch (Throwable t) {
                    request.failure(t);
                }
            });
        } else {
            doRemoveDeletedUsersGroups();
        }
    }

    private void doRemoveDeletedUsersGroups() throws UsersServiceException {
        try {
            // Deleted users are fetched once and removed one at a time.
            List<User> users = gr.getMultipleByAttribute(User.class, null, User.STATE_FIELD, User.STATE.DELETED);
            for (User user : users) {
                gr.remove(user);
            }
            int groups = 0;
            // A deleted group is removed only when no user refers to it any more. Example: a
            // deleted group whose three users were all deleted loses them just above and is
            // removed here; a group still holding an active user stays until that user is gone.
            for (ADGroup group : gr.getMultipleByAttribute(ADGroup.class, null, ADGroup.STATE_FIELD, ADGroup.STATE.DELETED)) {
                if (gr.getMultipleByAttribute(User.class, null, User.GROUP_FIELD, group).isEmpty()) {
                    gr.remove(group);
                    groups++;
                }
            }
            // Logs how many users and how many groups were removed.
            alerter.l7info("services.users.removed.deleted", users.size(), groups);
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }
}
