/*
 * Names one origin of the data to export by three identifiers: boVid, spVid and a list of
 * spDiskVids. Setters return this so an origin can be built in one chain, and toString writes the
 * identifiers for logging. ExportToFolderRequest holds a list of these.
 */
package com.company.product.services.exportbackup.core.call;

import com.company.product.utils.CommonUtils;

import java.util.List;

/**
 * Origin of exported data.
 */
public class ExportSourceRequest {
    private String boVid;
    private String spVid;
    /**
     * Kept as the list reference handed to setSpDiskVids, so later changes to that list show up
     * here.
     */
    private List<String> spDiskVids;

    public String getBoVid() {
        return boVid;
    }

    public ExportSourceRequest setBoVid(String boVid) {
        this.boVid = boVid;
        return this;
    }

    public String getSpVid() {
        return spVid;
    }

    public ExportSourceRequest setSpVid(String spVid) {
        this.spVid = spVid;
        return this;
    }

    public List<String> getSpDiskVids() {
        return spDiskVids;
    }

    public ExportSourceRequest setSpDiskVids(List<String> spDiskVids) {
        this.spDiskVids = spDiskVids;
        return this;
    }

    @Override
    public String toString() {
        // The list is formatted through CommonUtils.toString rather than plain concatenation.
        return "ExportSourceRequest{\n" +
                "boVid='" + boVid + '\'' +
                ",\n spVid='" + spVid + '\'' +
                ",\n spDiskVids=" + CommonUtils.toString(spDiskVids) +
                '}';
    }
}
