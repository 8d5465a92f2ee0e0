/*
 * Holds a received file part by reference to the temporary file that its bytes were written to.
 */
package com.company.product.socket.sending.dto.incoming;

import java.io.File;

/**
 * The data of a file, stored in a temporary file while it was read.
 */
public class IncomingFile extends IncomingPart {
    private final File file;

    public IncomingFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
