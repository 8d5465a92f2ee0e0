/*
 * File-backed data source for mail attachments that opens a new stream on every read and remembers
 * each stream it hands out. closeAndKill marks the source closed, closes the remembered streams
 * and deletes the file, after which reads fail. Both methods synchronize on the instance, so no
 * read can open a stream while cleanup is running. Writing is always refused.
 */
package com.company.product.services.notification.message.email.util;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.activation.FileDataSource;

import org.apache.commons.io.FileUtils;

/**
 * This data source implementation returns new streams on data. After all used streams can be closed through closeAndKill() call
 */
public class AttachmentFileDataSource extends FileDataSource {

    /**
     * Streams handed out and not yet closed; any stream whose close fails stays in this list.
     */
    private final List<FileInputStream> createdStreams = new ArrayList<>(2);
    private volatile boolean isClosed = false;

    public AttachmentFileDataSource(File file) {
        super(file);
    }

    public AttachmentFileDataSource(String name) {
        super(name);
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
        // Checked under the same lock as closeAndKill, so once cleanup starts no new stream can be
        // opened on a file about to be deleted.
        if (isClosed)
            throw new IOException("datasource is already closed");
        FileInputStream fis = new FileInputStream(this.getFile());
        createdStreams.add(fis);
        return fis;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Attachments are read-only, so every write attempt fails at once.
        throw new FeatureNotSupportedException("cannot write to attachment file");
    }

    /**
     * Closes all created streams and deletes the file
     *
     * @return whether was file successfully killed
     */
    public synchronized boolean closeAndKill() {
        isClosed = true;
        for (Iterator<FileInputStream> iterator = createdStreams.iterator(); iterator.hasNext(); ) {
            FileInputStream fis = iterator.next();
            try {
                fis.close();
                // Only a stream that closed without error is removed, so a failed close leaves it
                // tracked.
                iterator.remove();
            } catch (IOException e) {
                e.printStackTrace();
                //todo: log it
            }
        }
        File file = this.getFile();
        // Runs even if some streams failed to close; deleteQuietly swallows errors and returns
        // false when the file is missing or cannot be deleted.
        return FileUtils.deleteQuietly(file);
    }
}
