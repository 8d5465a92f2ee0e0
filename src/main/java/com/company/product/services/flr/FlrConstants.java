/*
 * Shared enums for file and item recovery sessions: ItemRecoveryService converts API values into
 * APP_TYPE, LIST_FILTER and LIST_MODE, and the download and forward operations report
 * OPERATION_STATUS in their completion events.
 */
package com.company.product.services.flr;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;

/**
 * Constants of the file and item recovery sessions.
 */
public final class FlrConstants {

    /**
     * Returned wherever a listing has no items.
     */
    public static final NamedRestorableItem[] EMPTY_LIST = new NamedRestorableItem[0];

    /**
     * Holds only static members, so it is never instantiated.
     */
    private FlrConstants() {
    }

    /**
     * The application whose items a session recovers; NONE is plain file recovery.
     */
    public enum APP_TYPE {
        NONE,
        EXCHANGE,
        MS_AD,
        MS_SQL,
        ONE_DRIVE,
        SHARE_POINT,
        O365_GROUP,
        O365_TEAMS
    }

    /**
     * Which items a listing returns: all of them or only those that hold other items.
     */
    public enum LIST_FILTER {
        NORMAL,
        CONTAINERS_ONLY
    }

    /**
     * What a listing reads: a path, the disks, the application databases or a database's content.
     */
    public enum LIST_MODE {
        NORMAL,
        FS_ROOT,
        APP_ROOT,
        APP_CONTENTS
    }

    /**
     * How a listing ended.
     */
    public enum LIST_RESULT {
        OK,
        INCORRECT_VERSION,
        INCORRECT_FORMAT,
        PERMISSIONS,
        STOPPED_INSTANCE,
        GENERIC_ERROR
    }

    /**
     * How a download, forward, export or recovery ended.
     */
    public enum OPERATION_STATUS {
        COMPLETED,
        STOPPED,
        FAILED
    }
}
