/*
 * Immutable holder for the vid columns of one source object of a job, as returned by
 * jobSummaryDao.getSourceObjectFields. Every field is set once in the constructor, and any of them
 * may be null. For example, collectUsedTransporters reads the source, target LU and current target
 * storage vids, and checks targetLuVid for null before it uses it.
 */
package com.company.product.services.job.summary.facade.dao.dto;

public class SourceObjectFields {
    private final String vid;

    private final String sourceVid;

    private final String targetVid;

    private final String targetLuVid;

    private final String targetStorageCurrentVid;

    private final String savepointVid;

    public String getVid() {
        return vid;
    }

    public String getSourceVid() {
        return sourceVid;
    }

    public String getTargetVid() {
        return targetVid;
    }

    public String getTargetLuVid() {
        return targetLuVid;
    }

    public String getTargetStorageCurrentVid() {
        return targetStorageCurrentVid;
    }

    public String getSavepointVid() {
        return savepointVid;
    }

    /**
     * The arguments are taken in field order; all six are Strings, so swapped arguments still
     * compile.
     */
    public SourceObjectFields(String vid, String sourceVid, String targetVid, String targetLuVid, String targetStorageCurrentVid, String savepointVid) {
        this.vid = vid;
        this.sourceVid = sourceVid;
        this.targetVid = targetVid;
        this.targetLuVid = targetLuVid;
        this.targetStorageCurrentVid = targetStorageCurrentVid;
        this.savepointVid = savepointVid;
    }
}
