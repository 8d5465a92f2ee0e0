/*
 * Holds one row of a report listing: identity, host, cluster, RPO, journal size, average speed and
 * transferred data, all kept as already formatted strings, plus a state from the nested STATE
 * enum. The constructor sets every field, and since no setters exist, an instance keeps those
 * values for its whole lifetime.
 */
package com.company.product.services.reporting.core.dto;

public class ReportVmsInfoDto {

    private String id;
    private String name;
    private String host;
    private String cluster;
    private String rpo;
    private String journalSize;
    private String averageSpeed;
    private String transferredData;
    private STATE lrState;

    /**
     * Eight of the nine parameters are Strings, so callers must keep this exact order; swapping
     * two of them compiles without error.
     */
    public ReportVmsInfoDto(String id, String name, String host, String cluster, String rpo, String journalSize, String averageSpeed, String transferredData, STATE lrState) {
        this.id = id;
        this.name = name;
        this.host = host;
        this.cluster = cluster;
        this.rpo = rpo;
        this.journalSize = journalSize;
        this.averageSpeed = averageSpeed;
        this.transferredData = transferredData;
        this.lrState = lrState;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public String getCluster() {
        return cluster;
    }

    public String getRpo() {
        return rpo;
    }

    public String getJournalSize() {
        return journalSize;
    }

    public String getAverageSpeed() {
        return averageSpeed;
    }

    public String getTransferredData() {
        return transferredData;
    }

    public STATE getLrState() {
        return lrState;
    }

    /**
     * This is distinct from ReportVmInfoDto.STATE despite the identical constants, so a value of
     * one cannot be assigned to the other.
     */
    public enum STATE {
        SCHEDULED,
        DEMAND,
        WAITING,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED,
        SKIPPED
    }


}
