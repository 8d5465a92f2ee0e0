/*
 * Bundles a module identifier, a file path, a merge type and a file for importing one localization
 * file. All four values are fixed by the constructor, with no setters. MERGE_TYPE names what the
 * incoming file is merged with: the English localization or the current one.
 */
package com.company.product.services.util.expert.localization.core.call;

import java.io.File;

public class ImportLocalizationFileRequest {

    private String identifier;
    private String path;
    private MERGE_TYPE mergeType;
    private File file;

    public String getIdentifier() {
        return identifier;
    }

    public String getPath() {
        return path;
    }

    public MERGE_TYPE getMergeType() {
        return mergeType;
    }

    public File getFile() {
        return file;
    }

    public ImportLocalizationFileRequest(String identifier, String path, MERGE_TYPE mergeType, File file) {
        this.identifier = identifier;
        this.path = path;
        this.mergeType = mergeType;
        this.file = file;
    }

    public enum MERGE_TYPE {

        /**
         * MERGE with english localization
         */
        WITH_ENGLISH_LOCALIZATION,
        /**
         * MERGE with current localization
         */
        WITH_CURRENT_LOCALIZATION;
    }
}
