/*
 * Carries one control-file entry with chaining setters: a numeric file identifier, a status kept
 * as free text rather than an enum, and two SCN values, one for the control file and one for the
 * data file.
 */
package com.company.product.hypervisors.oraclerman.rman.dto;

public class OracleRmanControlFileInfo {

    /**
     * A Long, so this is a number and not a path.
     */
    private Long file;
    private String status;
    private Long controlFileScn;
    private Long dataFileScn;

    public Long getFile() {
        return file;
    }

    public OracleRmanControlFileInfo setFile(Long file) {
        this.file = file;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public OracleRmanControlFileInfo setStatus(String status) {
        this.status = status;
        return this;
    }

    public Long getControlFileScn() {
        return controlFileScn;
    }

    public OracleRmanControlFileInfo setControlFileScn(Long controlFileScn) {
        this.controlFileScn = controlFileScn;
        return this;
    }

    public Long getDataFileScn() {
        return dataFileScn;
    }

    public OracleRmanControlFileInfo setDataFileScn(Long dataFileScn) {
        this.dataFileScn = dataFileScn;
        return this;
    }

    @Override
    public String toString() {
        // Unset fields print as null, so this works on a partly filled object.
        return "OracleRmanControlFileInfo{" +
                "file: " + file +
                ", status: " + status +
                ", controlFileScn: " + controlFileScn +
                ", dataFileScn: " + dataFileScn +
                '}';
    }
}
