/*
 * Checks how nested progress spans scale their reports into the root listener, how stopping the
 * root reaches them, and how a high-precision listener maps hundredths of a percent.
 */
package com.company.product.services.core.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ProgressListenerTest {

    @Test
    public void nestedSpansReportIntoTheirShareAndStopWithTheParent() throws Exception {
        List<Integer> reported = new ArrayList<>();
        ProgressListener job = ProgressListener.create(reported::add);
        ProgressListener secondHalf = job.withSpan(50, 100);
        // Each span maps its 0 to 100 into the parent's 50 to 100, so the inner one covers 75 to
        // 100. 0 gives 75, and 40 gives 75 + 40 × 25 / 100 = 85. The repeated 40 is dropped, and
        // 150 is clamped to 100.
        ProgressListener lastQuarter = secondHalf.withSpan(50, 100);

        lastQuarter.report(0);
        lastQuarter.report(40);
        lastQuarter.report(40);
        lastQuarter.report(150);
        assertEquals("unchanged values are not reported again, values over 100 are clamped", Arrays.asList(75, 85, 100), reported);

        assertFalse(lastQuarter.isStopped());
        job.stop("cancelled");
        assertTrue(lastQuarter.isStopped());
        try {
            lastQuarter.assertNotStopped();
            fail();
        } catch (ExecutionStoppedException expected) {
            // the nested work ends when the job is stopped
        }
    }

    @Test
    public void highPrecisionListenerMapsHundredthsOfAPercent() {
        List<Integer> reported = new ArrayList<>();
        ProgressListener listener = ProgressListener.createHighPrecision(0, 100, reported::add);
        listener.report(2550);
        // 2550 hundredths give 25 (25.5 rounded down). The bump adds 2550 to reach 5100, giving
        // 51.
        listener.bump(2550);
        assertEquals(Arrays.asList(25, 51), reported);
    }
}
