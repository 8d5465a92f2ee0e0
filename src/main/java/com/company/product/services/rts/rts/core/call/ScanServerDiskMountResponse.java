/*
 * Pairs a disk mount result with the output of a script execution; both start null and are filled
 * through chaining setters that return this.
 */
package com.company.product.services.rts.rts.core.call;

import com.company.product.services.rts.util.ExecuteScriptResponse;
import lombok.ToString;

/**
 * Lombok generates toString from both fields, so the string includes whatever those two objects
 * print.
 */
@ToString
public class ScanServerDiskMountResponse {

    private DiskMountResponse    diskMountResponse;
    private ExecuteScriptResponse executeScriptResponse;

    public DiskMountResponse getDiskMountResponse() {
        return diskMountResponse;
    }

    public ExecuteScriptResponse getExecuteScriptResponse() {
        return executeScriptResponse;
    }

    public ScanServerDiskMountResponse setDiskMountResponse(DiskMountResponse diskMountResponse) {
        this.diskMountResponse = diskMountResponse;
        return this;
    }

    public ScanServerDiskMountResponse setExecuteScriptResponse(ExecuteScriptResponse executeScriptResponse) {
        this.executeScriptResponse = executeScriptResponse;
        return this;
    }
}
