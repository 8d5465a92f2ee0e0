/*
 * Lists the retention rules that can keep a savepoint, each tied to an i18n message key.
 */
package com.company.product.services.savepoint.util;

import com.company.product.services.i18n.Lang;

public enum RetentionPolicy {
    LastSavePoint("services.savepoint.policy.last.savepoint"),
    AdditionalSavePoint("services.savepoint.policy.additional.savepoint"),
    MaxSavepointCount("services.savepoint.policy.keep.max.count"),
    ProtectedSavePoint("services.savepoint.policy.protected.by.user"),

    KeepDayCount("services.savepoint.policy.keep.day.count"),
    KeepWeekCount("services.savepoint.policy.keep.week.count"),
    KeepMonthCount("services.savepoint.policy.keep.month.count"),
    KeepYearCount("services.savepoint.policy.keep.year.count"),

    KeepImmutableCount("services.savepoint.policy.keep.immutable.count");
    private String name;


    RetentionPolicy(String name) {
        this.name = name;
    }

    /**
     * Returns the localized text for the key rather than the constant name, so use name() wherever
     * a stable identifier is needed, such as map keys or stored values.
     */
    @Override
    public String toString() {
        return Lang.get(name);
    }
}
