/*
 * Tests how postprocessCheckResponse folds several CheckResult values into one response's run and
 * retry verdicts, through a minimal anonymous subclass of AbstractCollectIctChangesOperation.
 */
package com.company.product.services.ict.integration;

import static org.junit.Assert.assertEquals;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse.RETRY;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse.RUN;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.utils.CollectionUtils;

import org.junit.Test;

public class IctCheckVerdictTest {

    /**
     * Only the two hooks the subclass must supply are filled in, with fixed answers, leaving
     * postprocessCheckResponse as inherited.
     */
    private final AbstractCollectIctChangesOperation operation = new AbstractCollectIctChangesOperation() {
        @Override
        protected Class<? extends Enum> getValidTypeClass() {
            return ResourceConstants.TYPE.class;
        }

        @Override
        protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) {
            return new RunIctOnSourceObjectResponse();
        }
    };

    /**
     * Builds a fresh response, passes the results as a list and returns the response that
     * postprocessCheckResponse filled in.
     */
    private RunIctOnSourceObjectResponse verdict(CheckResult... results) {
        RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
        operation.postprocessCheckResponse(response, CollectionUtils.arl(results));
        return response;
    }

    @Test
    public void theMostSevereRunAndRetryVerdictsWin() {
        // FAIL is expected to win over FORCE_INITIAL and SKIP, and PROHIBITED over FORCED and
        // NEUTRAL, whatever their order in the list.
        RunIctOnSourceObjectResponse response = verdict(new CheckResult(RUN.FORCE_INITIAL, RETRY.FORCED),
                new CheckResult(RUN.FAIL, RETRY.NEUTRAL), new CheckResult(RUN.SKIP, RETRY.PROHIBITED), CheckResult.neutral());
        assertEquals(RUN.FAIL, response.getRun());
        assertEquals(RETRY.PROHIBITED, response.getRetry());
    }

    @Test
    public void neutralChecksLeaveTheVerdictNeutral() {
        // A null entry in the list is expected to be tolerated and to count as neutral.
        RunIctOnSourceObjectResponse response = verdict(CheckResult.neutral(), null);
        assertEquals(RUN.NEUTRAL, response.getRun());
        assertEquals(RETRY.NEUTRAL, response.getRetry());
    }

    @Test
    public void aForcedInitialRunIsKeptWhenNothingFails() {
        // With nothing failing or skipping, FORCE_INITIAL outranks a neutral check.
        RunIctOnSourceObjectResponse response = verdict(new CheckResult(RUN.FORCE_INITIAL, RETRY.NEUTRAL), CheckResult.neutral());
        assertEquals(RUN.FORCE_INITIAL, response.getRun());
        assertEquals(RETRY.NEUTRAL, response.getRetry());
    }
}
