/*
 * Builds a non-transient, non-critical event reporting that adding, editing or deleting users for
 * a tenant failed. The constructor stores the failure kind first. It then uses that kind through
 * the three key lookups to fill a localized title with the comma-joined names and the tenant name.
 * It fills the description with the same names and the translated reason text. The tenant id and a
 * tenant type id shared by all instances are exposed as the event's two parameters.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.List;

@EventObject(uuid = "388388eac58d11ea87d00242ac130006",
        id = "notification.user.assigned.to.tenant.failed",
        isTransient = false, isCritical = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR })
public class TenantUserAssignedFailedAlarm extends AbstractEvent implements ParameterAware {

    // Selects which title, description and reason keys are used. A constant added here needs a
    // case in all three lookups, or the constructor reaches a default branch and throws
    // FeatureNotSupportedException.
    public enum FAILED_TYPE {
        ADDED,
        DELETED,
        EDITED
    }

    // Tenant id captured in the constructor and returned as the left parameter.
    private Long lParam;
    // Static, so every instance reports the same tenant resource type id, computed once when the
    // class loads.
    private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();

    private FAILED_TYPE failedType;

    // failedType must be assigned before the key lookups below, which switch on it; a null
    // failedType makes those switches throw NullPointerException. trNames ["a", "b"] is joined to
    // "a,b", and an empty list gives an empty string.
    public TenantUserAssignedFailedAlarm(Tenant tenant, List<String> trNames, FAILED_TYPE failedType) {
        this.failedType = failedType;

        this.lParam = tenant.getId();
        String factors = String.join(",", trNames);

        setL7Title(getTitleKey(), factors, tenant.getName());
        // Unlike the title, the last argument here is text already resolved through Lang.get, not
        // a key.
        setL7Description(getDescriptionKey(), factors, Lang.get(getReasonKey()));
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }

    protected String getTitleKey() {
        switch (failedType) {
            case ADDED:
                return "notification.user.added.to.tenant.failed.title";
            case EDITED:
                return "notification.user.edited.to.tenant.failed.title";
            case DELETED:
                return "notification.user.deleted.to.tenant.failed.title";
            default:
                throw new FeatureNotSupportedException();
        }
    }

    protected String getDescriptionKey() {
        switch (failedType) {
            case ADDED:
                return "notification.user.added.to.tenant.failed.text";
            case EDITED:
                return "notification.user.edited.to.tenant.failed.text";
            case DELETED:
                return "notification.user.deleted.to.tenant.failed.text";
            default:
                throw new FeatureNotSupportedException();
        }
    }

    protected String getReasonKey() {
        switch (failedType) {
            case ADDED:
                return "notification.user.added.to.tenant.failed.reason";
            case EDITED:
                return "notification.user.edited.to.tenant.failed.reason";
            case DELETED:
                return "notification.user.deleted.to.tenant.failed.reason";
            default:
                throw new FeatureNotSupportedException();
        }
    }
}
