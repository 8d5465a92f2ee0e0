/*
 * Defines the Office 365 table names, the object type ids and the owner types that other code
 * looks up by string. TYPE maps each constant to a string value, which is its own name for every
 * constant. It resolves a value back to a constant and derives a numeric uuid from that value. The
 * *_ITEMS sets each hold one TYPE constant name, taken from getTypeName.
 */
package com.company.product.hypervisors.office365.constants;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

/**
 * Office365 hypervisor constants.
 */
public class Office365Constants {

    public static final String HV_TYPE_STR = CommonConstants.HvType.OFFICE365.getValue();
    public static final CommonConstants.HvType HV_TYPE = CommonConstants.HvType.OFFICE365;

    // tables
    public static final String TABLE_DISCOVERY_ITEM = "office365_DiscoveryItems";
    public static final String TABLE_DISCOVERY_ITEM_STATE = "office365_DiscoveryItemsStateInfo";
    public static final String TABLE_TYPE_GROUP = "office365_TypeGroup";
    public static final String TABLE_EXCHANGE_MAILBOX = "office365_ExchangeMailboxes";
    public static final String TABLE_EXCHANGE_FOLDER = "office365_ExchangeFolders";
    public static final String TABLE_ONE_DRIVE = "office365_OneDrives";
    public static final String TABLE_SHARE_POINT = "office365_SharePoints";
    public static final String TABLE_GROUP = "office365_Groups";
    public static final String TABLE_TEAM = "office365_Teams";
    public static final String TABLE_TEAM_CHANNEL = "office365_TeamChannels";

    // Object types
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.OFFICE365_DISCOVERY_ITEM.getTypeName());
    public static final Set<String> MAILBOX_ITEMS = CollectionUtils.set(TYPE.OFFICE365_EXCHANGE_MAILBOX.getTypeName());
    public static final Set<String> ONE_DRIVE_ITEMS = CollectionUtils.set(TYPE.OFFICE365_ONE_DRIVE.getTypeName());
    public static final Set<String> SHARE_POINT_ITEMS = CollectionUtils.set(TYPE.OFFICE365_SHARE_POINT.getTypeName());
    public static final Set<String> TEAM_ITEMS = CollectionUtils.set(TYPE.OFFICE365_TEAM.getTypeName());

    public enum TYPE implements HasTypeId {
        OFFICE365_DISCOVERY_ITEM("OFFICE365_DISCOVERY_ITEM"),
        OFFICE365_EXCHANGE_MAILBOX("OFFICE365_EXCHANGE_MAILBOX"),
        OFFICE365_EXCHANGE_FOLDER("OFFICE365_EXCHANGE_FOLDER"),
        OFFICE365_ONE_DRIVE("OFFICE365_ONE_DRIVE"),
        OFFICE365_GROUP("OFFICE365_GROUP"),
        OFFICE365_SHARE_POINT("OFFICE365_SHARE_POINT"),
        OFFICE365_TYPE_GROUP("OFFICE365_TYPE_GROUP"),
        OFFICE365_USER("OFFICE365_USER"),
        OFFICE365_TEAM("OFFICE365_TEAM"),
        OFFICE365_TEAM_CHANNEL("OFFICE365_TEAM_CHANNEL"),
        OFFICE365_EXCHANGE_BACKUP_OBJECT_PHY("OFFICE365_EXCHANGE_BACKUP_OBJECT_PHY");

        String value;

        TYPE (String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        @Override
        public String getValue() {
            return value;
        }

        /**
         * This overloads equals with a String parameter and does not override Object.equals. The
         * enum's own equality is unchanged, and the comparison is exact and case-sensitive.
         */
        public boolean equals(String val) {
            return value.equals(val);
        }

        /**
         * Walks all constants in declaration order and returns the first whose value equals t. It
         * returns null for an unknown string or for null, so callers must check the result.
         */
        public static TYPE getByValue(String t) {
            for (TYPE val : TYPE.values()) {
                if (val.getValue().equals(t)) {
                    return val;
                }
            }

            return null;
        }

        @Override
        public Long getTypeUuid() {
            // The uuid is the String hash of value widened to long, so it is always within int
            // range. Changing a constant's value string changes its uuid.
            return (long)value.hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }
    }

    public enum OWNER_TYPE {
        USER("User"),
        GROUP("Group");

        private String value;

        OWNER_TYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }

        /**
         * Matching is exact and case-sensitive. Any unmatched or null text falls back to USER, so
         * "Group" gives GROUP while "group" gives USER.
         */
        public static OWNER_TYPE fromValue(String text) {
            for (OWNER_TYPE b : OWNER_TYPE.values()) {
                if (String.valueOf(b.value).equals(text)) {
                    return b;
                }
            }
            return USER;
        }
    }
}
