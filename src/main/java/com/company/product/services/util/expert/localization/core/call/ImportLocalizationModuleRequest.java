/*
 * Describes the import of a whole module: the file, an IMPORT_MODE and a DELETE_MODE for the
 * source file, each set through a setter that returns this. Both modes stay null until they are
 * set, and this class only stores them without acting on either one. toString prints all three
 * fields, with the File shown through its own toString.
 */
package com.company.product.services.util.expert.localization.core.call;

import java.io.File;

public class ImportLocalizationModuleRequest {

    private IMPORT_MODE importMode;
    private DELETE_MODE sourceFileDeleteMode;
    private File file;

    public IMPORT_MODE getImportMode() {
        return importMode;
    }

    public DELETE_MODE getSourceFileDeleteMode() {
        return sourceFileDeleteMode;
    }

    public File getFile() {
        return file;
    }

    public ImportLocalizationModuleRequest setImportMode(IMPORT_MODE importMode) {
        this.importMode = importMode;
        return this;
    }

    public ImportLocalizationModuleRequest setSourceFileDeleteMode(DELETE_MODE sourceFileDeleteMode) {
        this.sourceFileDeleteMode = sourceFileDeleteMode;
        return this;
    }

    public ImportLocalizationModuleRequest setFile(File file) {
        this.file = file;
        return this;
    }

    @Override
    public String toString() {
        return "ImportLocalizationModuleRequest(importMode=" + this.getImportMode() + ", sourceFileDeleteMode=" + this.getSourceFileDeleteMode() + ", file=" + this.getFile() + ")";
    }

    public enum IMPORT_MODE {
        AUTO,
        FORCE_UPGRADE;
    }

    public enum DELETE_MODE {
        ALWAYS_DELETE,
        ALWAYS_KEEP;
    }
}
