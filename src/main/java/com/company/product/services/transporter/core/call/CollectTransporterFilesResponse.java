/*
 * Wraps an array of CollectedFileHolder entries, each pairing a transporter id and name with one
 * File. The array reference is final but is handed out directly by getCollectedFiles, so every
 * caller sees, and can overwrite elements of, the same array.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.annotations.N;

import java.io.File;

/**
 * Result of collecting transporter files.
 */
public class CollectTransporterFilesResponse {

    /**
     * Its fields are assigned only in the constructor and have no setters, so a holder keeps its
     * id, name and file for its whole life.
     */
    public static class CollectedFileHolder {

        private Long transporterId;
        private String transporterName;
        private File file;

        public CollectedFileHolder(
            final Long transporterId,
            final String transporterName,
            @N final File file
        ) {
            this.transporterId = transporterId;
            this.transporterName = transporterName;
            this.file = file;
        }

        public Long getTransporterId() {
            return transporterId;
        }

        public String getTransporterName() {
            return transporterName;
        }

        public File getFile() {
            return file;
        }
    }

    private final CollectedFileHolder[] collectedFiles;

    public CollectedFileHolder[] getCollectedFiles() {
        return collectedFiles;
    }

    public CollectTransporterFilesResponse(final CollectedFileHolder[] collectedFiles) {
        this.collectedFiles = collectedFiles;
    }
}
