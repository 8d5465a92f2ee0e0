/*
 * Lists the columns and aggregate expressions that queries on tape backup objects can filter or
 * sort by, each constant carrying its query expression. A lookup map resolves an expression string
 * back to its constant, and castValue turns text input into the type of the column: Long,
 * DateTime, a hypervisor enum or plain String.
 */
package com.company.product.services.tape.backup.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public enum TapeBackupObjectFilter implements BasicFilter {
    ID("backupObject.id"),
    NAME("lower(backupObject.name)"),
    HV_TYPE("backupObject.hvType"),

    TAPE_CARTRIDGE_COUNT("count(distinct(tapeCartridge.id))"),
    SAVEPOINT_COUNT("count(distinct(savepoints.id))"),
    LAST_SAVEPOINT_DATE("max(savepoints.created)"),

    JOB_NAME("backupObject.jobName"),

    LOCATION_NAME("location.name"),

    LOCATION_ID("location.id"),

    TAPE_CARTRIDGE_ID("tapeCartridge.id"),

    TOTAL_SIZE("stats.consumed"),
    ;

    /**
     * Keyed by expression string, which is unique per constant; the static block fills the map
     * after all constants exist and then wraps it read-only.
     */
    private static Map<String, TapeBackupObjectFilter> LOOKUP_MAP = new HashMap<>();

    static {
        for (TapeBackupObjectFilter f : values()) {
            LOOKUP_MAP.put(f.getField(), f);
        }
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }

    private String field;

    TapeBackupObjectFilter(String field) {
        this.field = field;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public String getSubField() {
        return null;
    }

    /**
     * Returns null for a string that matches no constant's expression.
     */
    public static TapeBackupObjectFilter getByValue(String field) {
        return LOOKUP_MAP.get(field);
    }

    /**
     * Since expressions are unique, the map lookup returns this constant. For example, "42" for
     * LOCATION_ID becomes Long 42, and non-numeric text throws NumberFormatException.
     */
    @Override
    public Object castValue(String o) {
        if (LOOKUP_MAP.get(this.field) == TapeBackupObjectFilter.SAVEPOINT_COUNT ||
                LOOKUP_MAP.get(this.field) == TapeBackupObjectFilter.TAPE_CARTRIDGE_COUNT ||
                LOOKUP_MAP.get(this.field) == TapeBackupObjectFilter.LOCATION_ID ||
                LOOKUP_MAP.get(this.field) == TapeBackupObjectFilter.TAPE_CARTRIDGE_ID ||
                (LOOKUP_MAP.get(this.field) == TapeBackupObjectFilter.TOTAL_SIZE)) {
            return Long.parseLong(o);
        }

        if (LOOKUP_MAP.get(this.field) == TapeBackupObjectFilter.LAST_SAVEPOINT_DATE) {
            // Parses ISO date-time text, such as "2020-01-01T00:00:00Z".
            return DateTime.parse(o);
        }

        if (LOOKUP_MAP.get(this.field) == TapeBackupObjectFilter.HV_TYPE) {
            // The text must match a constant name exactly, or IllegalArgumentException is thrown.
            return Enum.valueOf(CommonConstants.HvType.class, o);
        }

        return o;
    }
}
