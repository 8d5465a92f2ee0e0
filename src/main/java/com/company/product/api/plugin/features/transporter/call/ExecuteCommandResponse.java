/*
 * Outcome of a command run: how it ended and, when known, the program's exit code. A response can
 * be built empty and filled by chained setters, or built whole.
 */
package com.company.product.api.plugin.features.transporter.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class ExecuteCommandResponse {
    private RESULT result;
    private Integer exitCode;

    public ExecuteCommandResponse() {
    }

    public ExecuteCommandResponse(RESULT result, Integer exitCode) {
        this.result = result;
        this.exitCode = exitCode;
    }

    /**
     * Uses SUCCESS.equals so a null result gives false rather than throwing, and isFailed then
     * reports true.
     */
    public boolean isOk() {
        return RESULT.SUCCESS.equals(result);
    }

    /**
     * Anything but SUCCESS, a stopped command included.
     */
    public boolean isFailed() {
        return !isOk();
    }

    public enum RESULT {
        SUCCESS,
        FAILED,
        STOPPED
    }
}
