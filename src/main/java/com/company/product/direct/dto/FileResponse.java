/*
 * A File that a remoting method can return to be told when the router has streamed or discarded
 * it; the router calls complete once, after any deletion.
 */
package com.company.product.direct.dto;

import java.io.File;

/**
 * A file returned by a remoting method that wants to know when its transfer is over.
 */
public class FileResponse extends File {

    public FileResponse(File file) {
        super(file.getPath());
    }

    /**
     * Called once the file was sent, or failed to be; wasDeleted tells whether the router already
     * deleted it.
     */
    public void complete(boolean success, boolean wasDeleted) {
    }
}
