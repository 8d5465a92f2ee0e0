/*
 * Holds the inputs for a recovered-user report: a session id, an untyped recovered value and the
 * client's time zone. Each setter returns the same object so calls can be chained, and every field
 * stays null until it is set.
 */
package com.company.product.services.rts.msad.core.call;

import org.joda.time.DateTimeZone;

public class CreateRecoveredUserReportRequest{
    private String sessionUuid;
    private Object recoveredPassword;
    private DateTimeZone clientZone;

    public String getSessionUuid() {
        return sessionUuid;
    }

    public CreateRecoveredUserReportRequest setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    /**
     * Reads the field that setRecoveredPassword writes.
     */
    public Object getRecoveredUsers() {
        return recoveredPassword;
    }

    public CreateRecoveredUserReportRequest setRecoveredPassword(Object recoveredPassword) {
        this.recoveredPassword = recoveredPassword;
        return this;
    }

    public DateTimeZone getClientZone() {
        return clientZone;
    }

    public CreateRecoveredUserReportRequest setClientZone(DateTimeZone clientZone) {
        this.clientZone = clientZone;
        return this;
    }
}
