/*
 * Builds a transient cannot-start notification with id bmr5 that names a backup repository and
 * explains why it was detached. The constructor turns the detach reason into localized text, then
 * sets the title and description keys. The class also defines a getDescription that maps a
 * tape-device detach reason to a localized label.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;

//--- 5
@EventObject(
uuid = "CCA4633F5D554679804FAA81D2DD9613",
id = "bmr5",
supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING},
isTransient = true
)
public class BmrEventError5 extends AbstractRepositoryEvent
{
    public BmrEventError5(Identifiable eventSource,
            BackupRepository repository,
            JobTypeDescriptor jobTypeDescriptor,
            StateInfo.DETACH_REASON reason)
    {
        // The reason text is resolved first because it is the second description argument.
        final String reasonText = this.getDescription(reason);
        
        this.setL7Title("notification.bmr.cannot.started");
        // The arguments are the repository name, then the reason text. A null repository throws
        // NullPointerException.
        this.setL7Description("notification.bmr5.text", repository.getName(), reasonText);
    }
    
    // Returns localized text for four detach reasons by looking up one key per case through
    // Lang.get with an empty argument array. For example, AUTO yields the text under the
    // services.backup.action.auto key.
    public String getDescription(com.company.product.services.tape.device.core.model.StateInfo.DETACH_REASON reason)
    {
        String actionText;
        // In Java, a switch on a null enum throws NullPointerException before any case is checked.
        switch (reason)
        {
            case USER:
                actionText = Lang.get("services.backup.action.user", new Object[0]);
                break;
            case AUTO:
                actionText = Lang.get("services.backup.action.auto", new Object[0]);
                break;
            case TENANT_DISABLE:
                actionText = Lang.get("services.backup.action.tenant", new Object[0]);
                break;
            case EXPORT_SYSTEM:
                actionText = Lang.get("services.backup.action.exportsystem", new Object[0]);
                break;
            default:
                // Any reason other than the four handled cases throws FeatureNotSupportedException
                // instead of returning text. Adding a new reason therefore needs a new case here.
                throw new FeatureNotSupportedException();
        }
        return actionText;
    }
}
