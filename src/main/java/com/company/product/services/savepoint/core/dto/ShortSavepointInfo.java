/*
 * Immutable summary of a savepoint, filled by SavepointDao's projection query. It carries the
 * savepoint vid rather than the raw numeric id, plus name, uuid, hwVersion, hwUuid and creation
 * time. hwVersion is a boxed Long, so an absent value stays null. The constructor validates no
 * field.
 */
package com.company.product.services.savepoint.core.dto;

import org.joda.time.DateTime;

public class ShortSavepointInfo {

    private final String vid;

    private final String name;

    private final String uuid;

    private final Long hwVersion;

    private final String hwUuid;

    private final DateTime created;

    public String getVid() {
        return vid;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public Long getHwVersion() {
        return hwVersion;
    }

    public String getHwUuid() {
        return hwUuid;
    }

    public DateTime getCreated() {
        return created;
    }

    public ShortSavepointInfo(String vid, String name, String uuid, Long hwVersion, String hwUuid, DateTime created) {
        this.vid = vid;
        this.name = name;
        this.uuid = uuid;
        this.hwVersion = hwVersion;
        this.hwUuid = hwUuid;
        this.created = created;
    }
}
