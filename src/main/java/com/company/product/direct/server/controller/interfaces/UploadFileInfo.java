/*
 * Describes one uploaded file to the called code: its client-side name, the form field it arrived
 * in, and a stream over its content.
 */
package com.company.product.direct.server.controller.interfaces;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file uploaded with a remoting call.
 */
public interface UploadFileInfo {

    String getOriginalFilename();

    InputStream getStream() throws IOException;

    /**
     * Name of the form field the file was sent in.
     */
    String getFileUploadFieldName();
}
