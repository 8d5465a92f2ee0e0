/*
 * Adds named lookups to ListRequest. Every getter goes through find, which walks the filter's
 * criteria and returns the first one whose name matches, or null when there is no filter, no
 * criteria or no match.
 */
package com.company.product.api.services.userrole.ad.adgroup.call;

import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.ListRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page of Active Directory groups. Criteria are read by name from the filter; the user count
 * range comes from the criteria "number_users_from" and "number_users_to".
 */
public class ADGroupListRequest extends ListRequest {

    public boolean containsCriterion(String name) {
        return find(name) != null;
    }

    public String getStringValue(String name) {
        DataFilterCriterion criterion = find(name);
        return criterion == null ? null : criterion.getValue();
    }

    /**
     * Throws NumberFormatException when the criterion is missing, because parseInt then receives
     * null, or when its value is not a whole number.
     */
    public int getIntValue(String name) {
        return Integer.parseInt(getStringValue(name));
    }

    /**
     * The criterion's values list wins. A lone value becomes a one-element list, and a missing
     * criterion or value gives an empty list.
     */
    public List<String> getListStringValue(String name) {
        DataFilterCriterion criterion = find(name);
        if (criterion == null) {
            return Collections.emptyList();
        }
        if (criterion.getValues() != null) {
            return criterion.getValues();
        }
        return criterion.getValue() == null ? Collections.emptyList() : Collections.singletonList(criterion.getValue());
    }

    /**
     * Each string goes through Long.valueOf, so a single non-numeric entry fails the whole call
     * with NumberFormatException.
     */
    public List<Long> getListLongValue(String name) {
        List<Long> values = new ArrayList<>();
        for (String value : getListStringValue(name)) {
            values.add(Long.valueOf(value));
        }
        return values;
    }

    /**
     * Returns -1 when the criterion is absent; for example, "25" gives 25.
     */
    public long getNumberUserFrom() {
        String value = getStringValue("number_users_from");
        return value == null ? -1 : Long.parseLong(value);
    }

    public long getNumberUserTo() {
        String value = getStringValue("number_users_to");
        return value == null ? -1 : Long.parseLong(value);
    }

    private DataFilterCriterion find(String name) {
        if (getFilter() == null || getFilter().getCriteria() == null) {
            return null;
        }
        for (DataFilterCriterion criterion : getFilter().getCriteria()) {
            if (name.equals(criterion.getName())) {
                return criterion;
            }
        }
        return null;
    }
}
