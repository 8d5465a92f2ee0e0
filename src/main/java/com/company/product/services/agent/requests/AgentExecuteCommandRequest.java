/*
 * Carries the inputs for running a script on an agent host: the target host, the script path, a
 * stream for its output, a stop listener and an optional timeout, all set through chained Lombok
 * setters.
 */
package com.company.product.services.agent.requests;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;

import java.io.OutputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
@ToString
public class AgentExecuteCommandRequest {
    private HostInfo hostInfo;
    private String scriptPath;
    private OutputStream outputStream;
    private StopListener stopListener;
    private Integer timeout;

    public AgentExecuteCommandRequest() {
    }
}
