/*
 * Lombok generates the getters and chained setters. mode is the SCP permission string passed to
 * put, 0644 unless set. uploadStream does not close the stream.
 */
package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import java.io.InputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Writes the stream to uploadPath/fileName on the host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UploadStreamRequest {
    private InputStream stream;
    private String uploadPath;
    private String fileName;
    private Connection connection;
    private String mode = "0644";
}
