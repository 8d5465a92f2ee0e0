/*
 * Checks whether a username and password may link a remote tenant to the caller identified by an
 * ST UUID, and returns a result code instead of throwing. The user is validated first, then the
 * user's tenant (type, requested UUID, enabled flag, existing ST UUID binding), then the user's
 * role, and the first failing check decides the result. Several failures are also logged through a
 * dedicated connection alerter, and unexpected errors are logged and reported as a generic
 * failure.
 */
package com.company.product.services.multitenancy.core.operations;

import com.company.product.services.authentication.user.UserService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.call.CheckRemoteTenantAuthorizationResponse;
import com.company.product.services.multitenancy.core.call.ConnectToRemoteTenantRequest;
import com.company.product.services.multitenancy.tenant.model.RemoteTenantInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.util.logging.Alerter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Remote tenant operations.
 *
 */
@Component
public class ManageRemoteTenantOperation extends AbstractTenantOperation {

    @Autowired
    private UserService userService;

    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerterMSPConnection;

    /**
     * Authorize user credential when adding/updating/removing a remote tenant in the MSP.
     */
    public CheckRemoteTenantAuthorizationResponse checkUserAuthentication(ConnectToRemoteTenantRequest request) {
        try {
            String username = request.getUsername();
            String password = request.getPassword();
            String stUuid = request.getStUuid();

            User targetUser = userService.getByUsername(username);

            // && binds tighter than ||, so a deleted user is rejected here only when no ST UUID is
            // given; a deleted user with an ST UUID continues below.
            if (targetUser == null || targetUser.isDisabled()
                    || targetUser.isSystemUser()
                    || !targetUser.isCorrectPassword(password)
                    || targetUser.getDeleted() && StringUtils.isEmpty(stUuid)) {
                alerterMSPConnection.l7error("services.remote.tenant.bad.user", username, stUuid);

                return CheckRemoteTenantAuthorizationResponse.fail(CheckRemoteTenantAuthorizationResponse.RESULT.INVALID_CREDENTIAL);
            } else if (targetUser.getDeleted() && targetUser.getTenant() == null && StringUtils.isNotEmpty(stUuid)) {
                // A deleted user with no tenant but an ST UUID is read as a removed remote tenant:
                // a matching RemoteTenantInfo is deleted and TENANT_DELETED reported, while no
                // match counts as invalid credentials.
                RemoteTenantInfo remoteTenantInfo = gr.getSingleByAttribute(RemoteTenantInfo.class, null, RemoteTenantInfo.ST_UUID_FIELD, stUuid);
                if (remoteTenantInfo != null) {
                    gr.remove(new Identifiable[]{remoteTenantInfo});
                    return CheckRemoteTenantAuthorizationResponse.fail(CheckRemoteTenantAuthorizationResponse.RESULT.TENANT_DELETED);
                } else {
                    return CheckRemoteTenantAuthorizationResponse.fail(CheckRemoteTenantAuthorizationResponse.RESULT.INVALID_CREDENTIAL);
                }
            }

            // get the tenant of the given user
            Tenant tenant = targetUser.getTenant() != null ?
                    gr.reattach(targetUser.getTenant()) : null;

            // Fails when the user has no tenant, the tenant is not remote, or a tenant UUID was
            // requested and differs from the user's tenant.
            if (tenant == null
                    || Tenant.TYPE.REMOTE_TENANT != tenant.getType()
                    || (StringUtils.isNotEmpty(request.getTenantUuid())
                    && !tenant.getUuid().equals(request.getTenantUuid()))) {

                // If the requested tenant UUID matches no tenant at all, the tenant is reported
                // deleted rather than the credentials as unknown.
                if (tenant != null &&
                        Tenant.TYPE.REMOTE_TENANT == tenant.getType()
                        && StringUtils.isNotEmpty(request.getTenantUuid())
                        && gr.getByUuid(Tenant.class, request.getTenantUuid()) == null) {
                    return CheckRemoteTenantAuthorizationResponse.fail(CheckRemoteTenantAuthorizationResponse.RESULT.TENANT_DELETED);
                } else {
                    alerterMSPConnection.l7error("services.remote.tenant.not.valid.user", username);
                    return CheckRemoteTenantAuthorizationResponse.fail(CheckRemoteTenantAuthorizationResponse.RESULT.CREDENTIAL_NOT_EXIST);
                }
            } else if (!tenant.getStateInfo().getEnabled()) {
                alerterMSPConnection.l7error("services.remote.tenant.disabled", tenant.getName(), tenant.getUuid());
                return CheckRemoteTenantAuthorizationResponse.fail(CheckRemoteTenantAuthorizationResponse.RESULT.TENANT_DISABLED);
            } else if (tenant.getRemoteTenantInfo() != null && !StringUtils.equals(tenant.getRemoteTenantInfo().getStUuid(), request.getStUuid())) {
                // Reached when the tenant is already bound to a different ST UUID;
                // StringUtils.equals treats two nulls as equal, and a tenant without
                // RemoteTenantInfo never gets here.
                alerterMSPConnection.l7error("services.remote.tenant.used.by.other", tenant.getName(), tenant.getUuid());
                return CheckRemoteTenantAuthorizationResponse.fail(CheckRemoteTenantAuthorizationResponse.RESULT.TENANT_USED);
            } else {
                // check if the user has a valid remote tenant role
                Role role = targetUser.getRole() != null ?
                        gr.reattach(targetUser.getRole()) : null;

                // A missing role or a role that is not of the remote tenant type fails with a
                // localized message and no connection log.
                if (role == null || Role.TYPE.REMOTE_TENANT != role.getType()) {
                    return CheckRemoteTenantAuthorizationResponse.failOthers(Lang.get("services.remote.tenant.not.remote.tenant.role"));
                }
            }

            // Reached only after every check passed; returns the tenant id and UUID with the user
            // id and email.
            return CheckRemoteTenantAuthorizationResponse.successAuthorization(tenant.getId(), tenant.getUuid(), targetUser.getId(), targetUser.getEmail());
        } catch (Throwable t) {
            alerter.error(t);

            // Any exception, from lookups or the removal alike, is logged on the multitenancy
            // alerter and returned as failOthers carrying its message.
            return CheckRemoteTenantAuthorizationResponse.failOthers(t.getMessage());
        }
    }
}
