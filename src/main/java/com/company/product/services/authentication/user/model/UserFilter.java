/*
 * Filter keys for user queries. Each names a User property and, when set, a property of the
 * related object, such as role.id or tenant.uuid. castValue turns a raw string into the typed
 * value for that path.
 */
package com.company.product.services.authentication.user.model;

import com.company.product.services.core.dao.BasicFilter;
import com.company.product.services.core.dao.FilterUtils;

public enum UserFilter implements BasicFilter {
    NAME("fullName", null),
    USERNAME("login", null),
    EMAIL("email", null),
    GROUP("type", null),
    ROLE("role", "id"),
    STATUS("state", null),
    TENANT("tenant", "uuid"),
    ISTWOFAENABLED("twoFaInfo", "enabled"),
    TWOFAEMAIL("twoFaInfo", "emailStatus"),
    ROLENAME("role", "name"),
    TENANTNAME("tenant", "name"),
    ADGROUPID("adGroup", "id"),
    ADGROUPNAME("adGroup", "descriptiveName"),
    ADDOMAINID("adDomain", "id"),
    ISINACTIVEDOMAIN("isInActiveDomain", null),
    DOMAINNAME("adDomain", "name");

    private String field;
    private String subField;

    UserFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    public String getSubField() {
        return subField;
    }

    public String getField() {
        return field;
    }

    /**
     * Looks up the property type first, then handles uuid as a special case: "0" means null and
     * any other string passes through unchanged. Every other filter is converted by FilterUtils
     * using the looked-up type.
     */
    public Object castValue(String value) throws NoSuchFieldException {

        Class filterClass = FilterUtils.getClassFilter(field, subField, User.class);

        if ("uuid".equals(subField)) {
            return "0".equals(value) ? null : value;
        }

        return FilterUtils.getBasicFilterValue(value, filterClass);
    }
}
