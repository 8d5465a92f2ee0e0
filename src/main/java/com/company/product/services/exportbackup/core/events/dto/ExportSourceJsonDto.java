/*
 * Describes one export source as three identifiers, boVid, spVid and the list spDiskVids, each
 * stored as given with no checks. Setters return this so a source can be built in one chained
 * expression.
 */
package com.company.product.services.exportbackup.core.events.dto;

import java.util.List;

public class ExportSourceJsonDto {

    private String boVid;
    private String spVid;
    private List<String> spDiskVids;

    public String getBoVid() {
        return boVid;
    }

    public ExportSourceJsonDto setBoVid(String boVid) {
        this.boVid = boVid;
        return this;
    }

    public String getSpVid() {
        return spVid;
    }

    public ExportSourceJsonDto setSpVid(String spVid) {
        this.spVid = spVid;
        return this;
    }

    public List<String> getSpDiskVids() {
        return spDiskVids;
    }

    public ExportSourceJsonDto setSpDiskVids(List<String> spDiskVids) {
        this.spDiskVids = spDiskVids;
        return this;
    }
}
