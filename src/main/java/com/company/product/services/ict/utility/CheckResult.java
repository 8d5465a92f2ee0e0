/*
 * Holds the RUN and RETRY verdicts of one check, both set only in the constructor; neutral()
 * builds a new result with both set to NEUTRAL.
 */
package com.company.product.services.ict.utility;

import com.company.product.services.ict.call.RunIctOnSourceObjectResponse.RETRY;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse.RUN;

public class CheckResult {
    private RUN run;
    private RETRY retry;

    public CheckResult(RUN run,  RETRY retry) {
        this.run = run;
        this.retry = retry;
    }

    public RUN getRun() {
        return run;
    }

    public RETRY getRetry() {
        return retry;
    }

    public static CheckResult neutral() {
        return new CheckResult(RUN.NEUTRAL, RETRY.NEUTRAL);
    }
}
