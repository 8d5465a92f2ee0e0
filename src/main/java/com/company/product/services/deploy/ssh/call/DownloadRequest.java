/*
 * Lombok generates the getters and chained setters, so a request can be filled in one expression.
 * progressListener may stay null, and downloadText then reports nothing.
 */
package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import com.company.product.services.core.progress.ProgressListener;

import java.io.File;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Copies remotePath on the host into targetFile.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DownloadRequest {
    private String remotePath;
    private File targetFile;
    private Connection connection;
    private ProgressListener progressListener;
}
