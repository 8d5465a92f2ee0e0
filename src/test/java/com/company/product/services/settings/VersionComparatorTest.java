/*
 * Checks that versions compare part by part as numbers, only as far as the given part count, and
 * that null sorts below a version.
 */
package com.company.product.services.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionComparatorTest {

    @Test
    public void comparesPartsAsNumbersUpToTheGivenCount() {
        assertTrue(VersionComparator.compare("10.10.0", "10.9.5", 3) > 0);
        assertTrue(VersionComparator.compare("10.8", "10.8.1", 3) < 0);
        // With a count of 3 the fourth parts 1234 and 999 are never compared, so the versions are
        // equal; with a count of 4 they are compared as numbers, so 1234 wins.
        assertEquals(0, VersionComparator.compare("10.8.1.1234", "10.8.1.999", 3));
        assertTrue(VersionComparator.compare("10.8.1.1234", "10.8.1.999", 4) > 0);
        assertTrue(VersionComparator.compare(null, "1.0", 2) < 0);
    }
}
