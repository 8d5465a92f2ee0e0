/*
 * Returns the result of a log collection as a list of holders, each pairing a host string with a
 * collected file. The list reference is stored as given to the constructor, without copying, and
 * the getter returns that same reference.
 */
package com.company.product.services.realtime.dto;

import com.company.product.services.core.annotations.N;

import java.io.File;
import java.util.List;

public class CollectLogResponse {

    public List<CollectedFileHolder> getCollectedFiles() {
        return collectedFiles;
    }

    private final List<CollectedFileHolder> collectedFiles;

    public CollectLogResponse(List<CollectedFileHolder> collectedFiles) {
        this.collectedFiles = collectedFiles;
    }


    public static class CollectedFileHolder {
        private String host;
        private File file;

        public CollectedFileHolder(String host, @N File file) {
            this.host = host;
            this.file = file;
        }

        public String getHost() {
            return host;
        }

        public File getFile() {
            return file;
        }
    }
}
