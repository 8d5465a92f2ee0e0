/*
 * Records which savepoint dates each retention policy keeps, grouped by policy. It merges them
 * into the set of dates kept by at least one policy.
 */
package com.company.product.services.savepoint.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public class SurvivorsCounter {

    /**
     * The per-policy sets drop repeats, so adding the same date twice under one policy records it
     * once.
     */
    private final Map<RetentionPolicy, Set<DateTime>> usedPolicies = new HashMap<>();

    public void add(RetentionPolicy retentionPolicy, DateTime savepointDate) {
        Set<DateTime> list = usedPolicies
                .computeIfAbsent(retentionPolicy, k -> new HashSet<>());
        list.add(savepointDate);
    }

    public void addAll(RetentionPolicy retentionPolicy, List<DateTime> savepoints) {
        for (DateTime savePoint : savepoints) {
            add(retentionPolicy, savePoint);
        }
    }

    /**
     * A date kept by several policies appears once in the result; when nothing has been added, the
     * result is empty.
     */
    public Set<DateTime> unique() {
        Set<DateTime> dateTimeSet = new HashSet<>();
        for (Set<DateTime> savepointDate : usedPolicies.values()) {
            dateTimeSet.addAll(savepointDate);
        }
        return dateTimeSet;
    }

    /**
     * Returns the internal map itself, so changes made by callers show up in later unique()
     * results.
     */
    public Map<RetentionPolicy, Set<DateTime>> getUsedPolicies() {
        return usedPolicies;
    }
}
