/*
 * Checks that LicensingService refuses a @Licensed requirement when no license has been loaded. It
 * also fixes the rounding of LicensingUtils' workload conversions and its check of a maintenance
 * end against a release value.
 */
package com.company.product.services.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.exception.FeatureNotLicensed;
import com.company.product.services.licensing.instrumentation.Licensed;

import org.junit.Test;

/**
 * Rules licensing rests on: licensed actions are refused without a loaded license, and the
 * conversions and checks of license values.
 */
public class LicensingRulesTest {

    /**
     * The body is empty; the first test reads only this method's annotation.
     */
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_CREATE_BACKUP, value = true)
    public void licensedAction() {
    }

    @Test
    public void licensedActionIsRefusedWithoutLicense() throws Exception {
        Licensed licensed = getClass().getMethod("licensedAction").getAnnotation(Licensed.class);
        // A new service with nothing loaded, so no license is present.
        LicensingService licensingService = new LicensingService();
        try {
            licensingService.assertCanDo(licensed);
            // Reached only if assertCanDo returns normally; FeatureNotLicensed is the expected
            // outcome.
            fail("a licensed action passed without a license");
        } catch (FeatureNotLicensed expected) {
        }
        // For the same property, canDo answers false instead of throwing.
        assertFalse(licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_CREATE_BACKUP, true));
    }

    @Test
    public void workloadConversionsRoundUsageUpAndAllocationDown() {
        // null counts as zero workstations.
        assertEquals(0, LicensingUtils.convertPhysicalWorkstationsToWorkloads(null));
        assertEquals(1, LicensingUtils.convertPhysicalWorkstationsToWorkloads(1));
        // One workstation already counts as a whole workload, and four count as two.
        assertEquals(2, LicensingUtils.convertPhysicalWorkstationsToWorkloads(4));
        long tib = LicensingConstants.NAS_BYTES_PER_WORKLOAD;
        // One byte over tib gives two workloads when the flag is true and one when it is false, so
        // the flag chooses between rounding up and rounding down.
        assertEquals(2, LicensingUtils.convertNasToWorkloads(tib + 1, true));
        assertEquals(1, LicensingUtils.convertNasToWorkloads(tib + 1, false));
        assertEquals(0, LicensingUtils.convertNasToWorkloads(null, true));
    }

    @Test
    public void maintenanceEndBeforeReleaseIsInvalid() {
        // An end earlier than the release value is invalid; an equal end is not, and a null end is
        // not flagged.
        assertTrue(LicensingUtils.isInvalidMed(1000L, 2000L));
        assertFalse(LicensingUtils.isInvalidMed(2000L, 2000L));
        assertFalse(LicensingUtils.isInvalidMed(null, 2000L));
    }
}
