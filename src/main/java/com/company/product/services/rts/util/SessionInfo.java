/*
 * Value holder describing one session: its uuid, its kind from TYPE, a savepoint uuid, a duration
 * in seconds and the TargetInfo it refers to. Fields are set only by the constructor and exposed
 * through getters, so an instance does not change after creation.
 */
package com.company.product.services.rts.util;

public class SessionInfo {

    private String uuid;
    private TYPE type;
    private String savepointUuid;
    private long durationSeconds;
    private TargetInfo targetInfo;

    public SessionInfo(String uuid, TYPE type, String savepointUuid, long durationSeconds, TargetInfo targetInfo) {
        this.uuid = uuid;
        this.type = type;
        this.savepointUuid = savepointUuid;
        this.durationSeconds = durationSeconds;
        this.targetInfo = targetInfo;
    }

    public String getSavepointUuid() {
        return savepointUuid;
    }

    public long getDurationSeconds() {
        return durationSeconds;
    }

    public String getUuid() {
        return uuid;
    }

    public TYPE getType() {
        return type;
    }

    public TargetInfo getTargetInfo() {
        return targetInfo;
    }

    /**
     * The closed set of session kinds a SessionInfo can carry.
     */
    public enum TYPE {

        FLR, AGENT, DISK_MOUNT, VIRTUAL_MOUNT, OFFICE_365;

    }

}
