/*
 * Maps filter keys to dotted query field paths and turns raw filter strings into typed values for
 * those paths. Each constant holds one path, and a static map from path to constant is filled once
 * when the enum loads. getByValue resolves a path to its constant through that map, and castValue
 * uses the same map to choose a conversion for the constant's own path. The text-style filters
 * match input against the display strings of the nested TapeContents and TapeTypes enums.
 */
package com.company.product.services.tape.cartridge.core.model;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public enum CartridgeFilter implements BasicFilter {
    
    BARCODE("tapeCartridge.barcode"),
    LABEL("tapeCartridge.label"),
    NAME("tapeCartridge.name"),
    LAST_WRITTEN("tapeCartridge.lastWritten"),
    OVER_WRITABLE_AFTER("tapeCartridge.overwritableAfter"),
    LOCATION_NAME("location.name"),
    LOCATION_ID("location.id"),
    MEDIAPOOL_NAME("mediaPool.name"),
    MEDIAPOOL_ID("mediaPool.id"),
    DEVICE_NAME("device.name"),
    DEVICE_ID("device.id"),
    SLOT_INDEX("librarySlot.index"),
    DRIVE_INDEX("libraryDrive.index"),
    STATUS("tapeCartridge.status"),
    STATUS_TEXT("tapeCartridge.status"),
    TYPE("tapeCartridge.type"),
    TYPE_TEXT("tapeCartridge.type"),
    BACKUP_NAME("bo.name"),
    CONTENTS("tapeCartridge.contents"),
    CONTENT_TEXT("tapeCartridge.contents"),
    CAPACITY("tapeCartridge.capacity"),
    FREE_SPACE("tapeCartridge.freeSpace"),
    USED_SPACE("tapeCartridge.usedSpace"),
    ;

    /**
     * Display texts that CONTENT_TEXT filters are matched against by substring; toString gives the
     * text, not the constant name.
     */
    public enum TapeContents{
        EMPTY("Empty"),
        ALIEN("Third party data"),
        UNKNOWN("Unknown"),
        BACKUP("backup"),
        BACKUPS("backups"),
        UNDENTIFY("Unidentified"),
        INCOMPLETE_BACKUPS("Incomplete backup(s)"),
        MARKED_AS_FREE("Marked as free"),
        CLEANING_CARTRIDGE("Cleaning cartridge"),
        ;

        private String value;

        TapeContents(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }       
    }
    
    /**
     * Display texts that castValueType matches TYPE_TEXT filters against.
     */
    public enum TapeTypes{
        RW("Read/Write Tape"),
        READ_ONLY("Write Protected Tape"), 
        CLEANING("Cleaning Tape"), 
        ;
        private String value;

        TapeTypes(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }       
    }
    
    /**
     * Dotted path of the form alias.property, returned by getField and used as the key into
     * LOOKUP_MAP.
     */
    private String field;
    private static Map<String, CartridgeFilter> LOOKUP_MAP = new HashMap<>();

    static {
        // Constants sharing a field are overwritten by the one declared last
        for (CartridgeFilter value : CartridgeFilter.values()) {
            LOOKUP_MAP.put(value.getField(), value);
        }
        // After this line the map is an unmodifiable view, so any later put throws
        // UnsupportedOperationException.
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }

    CartridgeFilter(String field) {
        this.field = field;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public String getSubField() {
        // No constant defines a sub-field, so this is null for all of them.
        return null;
    }

    /**
     * Gives null for a path that no constant declares.
     */
    public static CartridgeFilter getByValue(String field) {
        return LOOKUP_MAP.get(field);
    }
    
    @Override
    public Object castValue(String filter) {
        // Dispatch goes by the map entry for this constant's path, not by the constant itself, so
        // constants sharing a path convert the same way. For example, LOCATION_ID with "42" yields
        // the Long 42. Bad numbers throw NumberFormatException, and a malformed date or an unknown
        // enum name throws IllegalArgumentException. Unmatched paths return the string unchanged.
        if (LOOKUP_MAP.get(field) == MEDIAPOOL_ID || 
                LOOKUP_MAP.get(field) == DEVICE_ID ||
                LOOKUP_MAP.get(field) == LOCATION_ID) {
            return Long.parseLong(filter);
        } else if (LOOKUP_MAP.get(field) == LAST_WRITTEN || 
                LOOKUP_MAP.get(field) == OVER_WRITABLE_AFTER) {
            return DateTime.parse(filter);
        } else if (LOOKUP_MAP.get(field) == STATUS) {
            return TapeCartridge.TAPE_CARTRIDGE_STATUS.valueOf(filter);
        } else if (LOOKUP_MAP.get(field) == STATUS_TEXT){
            return castValueStatus(filter);
        } else if (LOOKUP_MAP.get(field) == CONTENTS) {
            return TapeCartridge.TAPE_CARTRIDGE_CONTENTS.valueOf(filter);
        } else if (LOOKUP_MAP.get(field) == CONTENT_TEXT) {
            return castValueContents(filter);
        } else if (LOOKUP_MAP.get(field) == TYPE) {
            return TapeCartridge.TAPE_CARTRIDGE_TYPE.valueOf(filter);
        } else if (LOOKUP_MAP.get(field) == TYPE_TEXT) {
            return castValueType(filter);
        } else if (LOOKUP_MAP.get(field) == SLOT_INDEX || 
                LOOKUP_MAP.get(field) == DRIVE_INDEX) {
            return Integer.parseInt(filter);
        } else if (LOOKUP_MAP.get(field) == CAPACITY || 
                LOOKUP_MAP.get(field) == FREE_SPACE ||
                LOOKUP_MAP.get(field) == USED_SPACE) {
            return Long.parseLong(filter);
        } else
            return filter;
    }

    /**
     * Returns the first status, in declaration order, whose text contains the trimmed filter when
     * case is ignored, or null if none does.
     */
    private Object castValueStatus(String filter) {
        for (TapeCartridge.TAPE_CARTRIDGE_STATUS status : TapeCartridge.TAPE_CARTRIDGE_STATUS.values()) {
            if (status.toString().toLowerCase().contains(filter.toLowerCase().trim())) {
                return status;
            }
        }
        return null;
    }

    private Object castValueContents(String filter) {
        // A leading number (e.g. "3 backups") is kept and the rest is matched word by word
        List<String> arrOfStr = Arrays.asList(filter.trim().split(" ", 2));
        HashSet<Object> contents = new HashSet<>();
        boolean firstValIsNumber = StringUtils.isNumeric(arrOfStr.get(0));

        // The number is kept as a String in the same set, so the result mixes String and
        // TapeContents values.
        if (firstValIsNumber)
            contents.add(arrOfStr.get(0));

        for (TapeContents content : TapeContents.values()) {
            if (firstValIsNumber) {
                // A constant matches if its text contains either part; for "3 backups" only
                // BACKUPS matches, giving {"3", BACKUPS}.
                boolean isMatch = arrOfStr.stream().anyMatch(s -> content.toString().toLowerCase().contains(s.toLowerCase()));
                if (isMatch)
                    contents.add(content);
            } else if (content.toString().toLowerCase().contains(filter.toLowerCase().trim())) {
                contents.add(content);
            }
        }

        // Returns a set, empty when nothing matches, rather than the single value or null that
        // castValueStatus returns.
        return contents;
    }

    /**
     * Collects every TapeTypes value whose text contains the trimmed filter when case is ignored,
     * e.g. "write" matches RW and READ_ONLY, and "tape" matches all three; the set is empty when
     * none match.
     */
    private Object castValueType(String filter) {
        HashSet<Object> types = new HashSet<>();

        for (TapeTypes type : TapeTypes.values()) {
            if (type.toString().toLowerCase().contains(filter.toLowerCase().trim())) {
                types.add(type);
            }
        }

        return types;
    }
}
