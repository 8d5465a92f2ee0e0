/*
 * Checks two static rules of the Nimble discovery: which array software versions pass the support
 * check, and which error type each HTTP status of the REST API becomes.
 */
package com.company.product.hypervisors.nimble.discovery.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.company.product.lib.nimble.error.handler.HpeNimbleApiException;

import org.junit.Test;

/**
 * Arrays older than the supported operating system are refused, and the answers of the REST API
 * are sorted into the errors the alarms name.
 */
public class HpeNimbleDiscoveryItemServiceTest {

    @Test
    public void onlyVersionFiveAndLaterAreSupported() {
        assertTrue(HpeNimbleDiscoveryItemService.isSupportedVersion("5.2.1.0-123456-opt"));
        assertTrue(HpeNimbleDiscoveryItemService.isSupportedVersion("6.0.0.0"));
        assertFalse(HpeNimbleDiscoveryItemService.isSupportedVersion("4.5.3.0-700000-opt"));
        // Text with no version number and null both give false rather than an exception.
        assertFalse(HpeNimbleDiscoveryItemService.isSupportedVersion("unknown"));
        assertFalse(HpeNimbleDiscoveryItemService.isSupportedVersion(null));
    }

    @Test
    public void answersAreSortedByStatus() {
        assertEquals(HpeNimbleApiException.ExceptionType.UNAUTHENTICATED, HpeNimbleApiException.ExceptionType.fromStatus(401));
        assertEquals(HpeNimbleApiException.ExceptionType.UNAUTHORIZED, HpeNimbleApiException.ExceptionType.fromStatus(403));
        assertEquals(HpeNimbleApiException.ExceptionType.SERVICE_UNAVAILABLE, HpeNimbleApiException.ExceptionType.fromStatus(503));
        // 409 is sorted with the client errors as BAD_REQUEST, while 500 below gives
        // INTERNAL_ERROR.
        assertEquals(HpeNimbleApiException.ExceptionType.BAD_REQUEST, HpeNimbleApiException.ExceptionType.fromStatus(409));
        assertEquals(HpeNimbleApiException.ExceptionType.INTERNAL_ERROR, HpeNimbleApiException.ExceptionType.fromStatus(500));
    }
}
