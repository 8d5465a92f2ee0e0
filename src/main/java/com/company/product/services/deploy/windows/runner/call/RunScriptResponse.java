/*
 * Immutable pair of how a Windows script run ended and the text it printed; the output may be
 * null, the exit information is required.
 */
package com.company.product.services.deploy.windows.runner.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.deploy.windows.runner.dto.ExitCodeInfo;

public class RunScriptResponse {
    private final ExitCodeInfo exitCodeInfo;
    private final String output;

    public RunScriptResponse(ExitCodeInfo exitCodeInfo, @N String output) {
        this.exitCodeInfo = exitCodeInfo;
        this.output = output;
    }

    public ExitCodeInfo getExitCodeInfo() {
        return exitCodeInfo;
    }

    public String getOutput() {
        return output;
    }
}
