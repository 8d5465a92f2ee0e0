/*
 * Holds a list of file entries, where each entry has a path, a file type from
 * ExpertLocalizationConstants and a size as a long. The outer list is set through a chaining
 * setter, and the getter returns that same list reference.
 */
package com.company.product.services.util.expert.localization.core.call;

import com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants;

import java.util.List;

public class GetLocalizationFilesResponse {

    private List<FileInfo> files;

    public List<FileInfo> getFiles() {
        return files;
    }

    public GetLocalizationFilesResponse setFiles(List<FileInfo> files) {
        this.files = files;
        return this;
    }

    /**
     * Each entry takes its values only through the constructor and has no setters.
     */
    public static class FileInfo {

        private String path;
        private ExpertLocalizationConstants.FILE_TYPE type;
        private long size;

        public String getPath() {
            return path;
        }

        public ExpertLocalizationConstants.FILE_TYPE getType() {
            return type;
        }

        public long getSize() {
            return size;
        }

        public FileInfo(String path, ExpertLocalizationConstants.FILE_TYPE type, long size) {
            this.path = path;
            this.type = type;
            this.size = size;
        }
    }
}
