/*
 * Wrapper exception raised by the self-backup calendar service, which passes every caught
 * Throwable in as the cause. The four constructors forward to GenericException.
 */
package com.company.product.services.selfbackup.core.calendar;

import com.company.product.api.plugin.misc.GenericException;

public class SelfBackupCalendarServiceException extends GenericException {

    public SelfBackupCalendarServiceException() {
    }

    public SelfBackupCalendarServiceException(String message) {
        super(message);
    }

    public SelfBackupCalendarServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SelfBackupCalendarServiceException(Throwable cause) {
        super(cause);
    }
}
