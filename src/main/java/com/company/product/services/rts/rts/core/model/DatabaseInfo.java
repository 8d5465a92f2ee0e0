/*
 * Holds the name of a database together with its source file paths and the paths where those files
 * are mounted now.
 */
package com.company.product.services.rts.rts.core.model;

/**
 * A SQL Server database found on the mounted disks: its name, the files it had on the source and
 * where those files are mounted now.
 */
public class DatabaseInfo {

    private final String name;
    private final String[] files;
    private final String[] mountedFiles;

    /**
     * The arrays are stored as passed and the getters return them, so callers share them.
     */
    public DatabaseInfo(String name, String[] files, String[] mountedFiles) {
        this.name = name;
        this.files = files;
        this.mountedFiles = mountedFiles;
    }

    public String getName() {
        return name;
    }

    public String[] getFiles() {
        return files;
    }

    public String[] getMountedFiles() {
        return mountedFiles;
    }
}
