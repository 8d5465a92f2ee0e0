/*
 * Carries the inputs for a cartridge report: the client time zone and the cartridge ids. Both are
 * stored exactly as passed, with no copy or null check.
 */
package com.company.product.services.tape.cartridge.core.call;

import org.joda.time.DateTimeZone;

public class CreateTapeCartridgesReportRequest {
    private DateTimeZone clientZone;
    private Long[] ids;

    public CreateTapeCartridgesReportRequest(DateTimeZone clientTimeZone, Long[] ids) {
        this.ids = ids;
        this.clientZone = clientTimeZone;
    }

    public Long[] getIds() {
        return ids;
    }

    public DateTimeZone getClientZone() {
        return clientZone;
    }
}
