/*
 * Carries the outcome of a survivor decision: the surviving dates, which retention policies kept
 * which dates, the reference point and time zone used, a map from dates to expiry dates, and a set
 * of dates that never expire. All fields are final and are set once in the constructor. After
 * creation the response can change only through the collections it refers to.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.services.savepoint.util.RetentionPolicy;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DetermineSurvivorsResponse {
    private final DateTime referencePoint;
    private final DateTimeZone timeZone;
    private final Collection<DateTime> survivors;
    private final Map<RetentionPolicy, Set<DateTime>> usedRetentionPolicies;
    private final Map<DateTime, DateTime> expiredMap;
    private final Set<DateTime> neverExpiredList;

    /**
     * The parameters come in a different order from the fields, with survivors and policies first,
     * so callers must pass arguments in the order declared here.
     */
    public DetermineSurvivorsResponse(Collection<DateTime> survivors,
                                      Map<RetentionPolicy, Set<DateTime>> usedRetentionPolicies,
                                      DateTime referencePoint,
                                      DateTimeZone timeZone,
                                      Map<DateTime, DateTime> expiredMap,
                                      Set<DateTime> neverExpiredList) {
        this.survivors = survivors;
        this.referencePoint = referencePoint;
        this.usedRetentionPolicies = usedRetentionPolicies;
        this.timeZone = timeZone;
        this.expiredMap = expiredMap;
        this.neverExpiredList = neverExpiredList;
    }

    public DateTimeZone getTimeZone() {
        return timeZone;
    }

    public DateTime getReferencePoint() {
        return referencePoint;
    }

    public Map<RetentionPolicy, Set<DateTime>> getUsedRetentionPolicies() {
        return usedRetentionPolicies;
    }

    public Collection<DateTime> getSurvivors() {
        return survivors;
    }

    public Map<DateTime, DateTime> getExpiredMap() {
        return expiredMap;
    }

    public Set<DateTime> getNeverExpiredList() {
        return neverExpiredList;
    }
}
