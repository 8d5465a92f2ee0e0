/*
 * Helpers that build and describe outgoing messages. addFileParts finds a response's File fields
 * through getFileFields. For each file that is set, it appends a FILE_INFO part holding the name
 * as JSON, then an OutgoingFile holding the data, so the receiver gets the name before the bytes.
 * toLogEntry turns a message into readable text plus a byte count. createTemporaryFileForFilePart
 * provides scratch files under a relative folder.
 */
package com.company.product.socket.utils;

import com.company.product.socket.sending.dto.MessageFilePart;
import com.company.product.socket.sending.dto.MessagePart;
import com.company.product.socket.sending.dto.outgoing.OutgoingFile;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.sending.dto.outgoing.OutgoingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MessageUtils {

    /**
     * A relative path, so it resolves against the process's working directory.
     */
    private static final File TEMPORARY_FOLDER = new File("userdata", "temp");

    public static class LogEntry {
        private final int dataLength;
        private final String text;

        LogEntry(int dataLength, String text) {
            this.dataLength = dataLength;
            this.text = text;
        }

        public int getDataLength() {
            return dataLength;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * The text of the in-memory parts and the names of the files, with the byte count of the
     * in-memory parts.
     */
    public static LogEntry toLogEntry(OutgoingMessage message) {
        StringBuilder text = new StringBuilder();
        int length = 0;
        for (OutgoingPart part : message.getParts()) {
            if (part instanceof OutgoingFile) {
                text.append("<file ").append(((OutgoingFile) part).getFile().getName()).append('>');
            } else {
                // Parts are assumed to be either OutgoingFile or OutgoingObject; any other
                // subclass would throw ClassCastException at this cast.
                byte[][] blocks = ((OutgoingObject) part).getBlocks();
                // fromBlocks drops the type block, so a JSON part logs just its text. A part with
                // null blocks counts 0 bytes and logs as <empty>.
                byte[] data = blocks == null ? new byte[0] : MessagePartBlockUtils.fromBlocks(blocks);
                length += data.length;
                text.append(data.length == 0 ? "<empty>" : new String(data, StandardCharsets.UTF_8));
            }
        }
        return new LogEntry(length, text.toString());
    }

    /**
     * A new empty file in the temporary folder, for file data sent or received over the socket.
     */
    public static File createTemporaryFileForFilePart() throws IOException {
        // Creates the folder if it is missing, since createTempFile needs an existing directory.
        // The boolean result is ignored because the folder may already exist.
        TEMPORARY_FOLDER.mkdirs();
        return File.createTempFile("part", ".tmp", TEMPORARY_FOLDER);
    }

    /**
     * Adds a file info part and the file data for every file field of the response that is set,
     * in the order of {@link #getFileFields}.
     */
    public static void addFileParts(Object response, boolean deleteFile, List<OutgoingPart> parts) throws IllegalAccessException {
        for (Field field : getFileFields(response.getClass())) {
            // getFileFields has already made the fields accessible, so private fields can be read
            // here.
            File file = (File) field.get(response);
            if (file != null) {
                // Only the file's name is sent, never its path. The receiver matches this info
                // part with the data part that is added right after it.
                byte[] info = SocketUtils.getSharedGsonInstance().toJson(new MessageFilePart().setFileName(file.getName())).getBytes(StandardCharsets.UTF_8);
                parts.add(new OutgoingObject(MessagePartBlockUtils.toBlocks(MessagePart.BLOCK_TYPE.FILE_INFO, info)));
                // deleteFile is passed through, so the file is removed only when that OutgoingFile
                // is closed.
                parts.add(new OutgoingFile(file, deleteFile));
            }
        }
    }

    /**
     * The File fields of the type and its superclasses, made accessible, the type's own first.
     */
    public static List<Field> getFileFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // Walks from the type up to, but not including, Object, so a subclass's fields come before
        // inherited ones. A null type yields an empty list.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // isAssignableFrom also accepts fields declared as a File subclass. Static fields
                // are skipped because they do not belong to a response instance.
                if (!Modifier.isStatic(field.getModifiers()) && File.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
