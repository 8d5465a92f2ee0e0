/*
 * Describes one command run: where it runs, with what credentials, which program and arguments,
 * and where its output goes. The stop callback lets the caller end it early. The password, stream
 * and callback are left out of toString.
 */
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import java.io.OutputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Runs a program with its arguments on the transporter's host, or on the host the credentials
 * name, and streams its output.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class ExecuteCommandRequest {
    private TransporterHostInfo transporter;
    private String username;
    @ToString.Exclude
    private String password;
    private String command;
    /**
     * The arguments stay apart from the command rather than being joined into one string.
     */
    private String[] arguments;
    @ToString.Exclude
    private OutputStream outputStream;
    @ToString.Exclude
    private StopCheckCallback stopCheckCallback;
    private TARGET target;
    /** In seconds; null waits until the command ends. */
    private Integer executeTimeout;

    /**
     * Sets everything but the timeout, which stays null, so the command runs until it ends unless
     * setExecuteTimeout is called.
     */
    public ExecuteCommandRequest(TransporterHostInfo transporter, String username, String password, String command, String[] arguments,
                                 OutputStream outputStream, StopCheckCallback stopCheckCallback, TARGET target) {
        this.transporter = transporter;
        this.username = username;
        this.password = password;
        this.command = command;
        this.arguments = arguments;
        this.outputStream = outputStream;
        this.stopCheckCallback = stopCheckCallback;
        this.target = target;
    }

    /**
     * TRANSPORTER is the only target a request can name.
     */
    public enum TARGET {
        TRANSPORTER
    }
}
