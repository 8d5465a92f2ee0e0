/*
 * A single name and value pair in a savepoint's statistics; the nested enum lists the counter
 * names the plugin knows.
 */
package com.company.product.api.plugin.plugins.office365.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One counter of a Microsoft 365 savepoint, kept as JSON in the savepoint statistics.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Office365SavepointStatistic {

    /**
     * A free string that is not limited to the StatisticKey names, so matching one needs
     * StatisticKey.name() or valueOf.
     */
    private String name;
    /**
     * A Long wrapper, so a missing count reads as null rather than zero.
     */
    private Long value;

    public enum StatisticKey {
        ITEM_COUNT,
        MAIL_FOLDER_COUNT,
        MAIL_MESSAGE_COUNT,
        MAIL_MESSAGE_ATTACHMENT_COUNT,
        DRIVE_COUNT,
        DRIVE_FOLDER_COUNT,
        DRIVE_FILE_COUNT,
        LIST_COUNT,
        LIST_ITEM_COUNT,
        LIST_ITEM_ATTACHMENT_COUNT,
        TEAM_CHANNEL_COUNT,
        CHANNEL_TAB_COUNT,
        CHANNEL_MESSAGE_COUNT
    }
}
