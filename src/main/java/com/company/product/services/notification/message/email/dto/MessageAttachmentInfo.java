/*
 * Describes one email attachment: the file to read, the name shown to the recipient, and whether
 * the file should be removed once sending finishes, all fixed at construction.
 */
package com.company.product.services.notification.message.email.dto;

import java.io.File;

/**
 * Holds info about email attachment
 */
public class MessageAttachmentInfo {
    private File file;
    private String displayName;
    /**
     * Only a flag; nothing in this class deletes the file.
     */
    private boolean deleteWhenDone;

    public MessageAttachmentInfo(File file, String displayName, boolean deleteWhenDone) {
        this.file = file;
        this.displayName = displayName;
        this.deleteWhenDone = deleteWhenDone;
    }

    public File getFile() {
        return file;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isDeleteWhenDone() {
        return deleteWhenDone;
    }
}
