/*
 * Event whose localized description is filled with a single count of unknown backups. Its
 * annotation marks it unique and non-transient, turns off job support, and allows info, warning
 * and error severities. It extends AbstractEvent directly rather than the cartridge base class, so
 * it carries no cartridge id or type parameters.
 */
package com.company.product.services.tape.cartridge.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "03D79849E8F249BF9247DCC2365281D8",
        id = "tcfn1",
        isTransient = false,
        unique = true,
        supportsJobs = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class TapeCartridgeUnknownBackupsEvent extends AbstractEvent implements JobAware {
    public TapeCartridgeUnknownBackupsEvent(int count) {
        this.setL7Title("event.tape.cartridge.unknown.backups.in.title");
        this.setL7Description("event.tape.cartridge.unknown.backups.in.text", count);
    }

    // Job info is always null here, and setJobInfo keeps nothing, so any value passed to it is
    // dropped.
    @Override
    public EventJobInfo getJobInfo() {
        return null;
    }

    @Override
    public void setJobInfo(EventJobInfo jobInfo) {

    }
}
