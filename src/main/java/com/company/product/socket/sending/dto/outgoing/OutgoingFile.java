/*
 * Streams a file into the socket as one part: a type block holding FILE_DATA, then the file's
 * bytes in blocks of at most BLOCK_SIZE, then the end marker. The input stream that write opens
 * stays open afterwards. Call close after write to release it and, when the constructor was given
 * true, to delete the file.
 */
package com.company.product.socket.sending.dto.outgoing;

import com.company.product.socket.sending.dto.MessagePart;
import com.company.product.socket.utils.MessagePartBlockUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The data of a file, read block by block while it is written.
 */
public class OutgoingFile extends OutgoingPart {
    private final File file;
    private final boolean deleteFile;
    private InputStream stream;

    public OutgoingFile(File file, boolean deleteFile) {
        this.file = file;
        this.deleteFile = deleteFile;
    }

    public File getFile() {
        return file;
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        writeBlock(out, new byte[]{(byte) MessagePart.BLOCK_TYPE.FILE_DATA.ordinal()}, 1);
        stream = new FileInputStream(file);
        byte[] block = new byte[MessagePartBlockUtils.BLOCK_SIZE];
        int read;
        // A 150 KiB file is sent as blocks of 65536, 65536 and 22528 bytes. Only the read count is
        // written, so the stale tail of the reused buffer never goes out.
        while ((read = stream.read(block)) > 0) {
            writeBlock(out, block, read);
        }
        writeEnd(out);
    }

    /**
     * Closes the file, and deletes it when asked to.
     */
    public void close() {
        IOUtils.closeQuietly(stream);
        if (deleteFile) {
            FileUtils.deleteQuietly(file);
        }
    }
}
