/*
 * Describes a toolbar header's text and colours and the license types it applies to.
 */
package com.company.product.services.home.pql.core.call;

import com.company.product.services.home.pql.core.expression.PqlList;

import java.util.List;

public class ProductQualifiedLeadHeaderResponse {

    private String toolbarText;

    private String toolbarColor;

    private String toolbarTextColor;

    private List<String> licenseTypes;

    public String getToolbarText() {
        return toolbarText;
    }

    public String getToolbarColor() {
        return toolbarColor;
    }

    public String getToolbarTextColor() {
        return toolbarTextColor;
    }

    public PqlList getLicenseTypes() {
        return licenseTypes == null ? null : new PqlList(licenseTypes);
    }

    /**
     * An all list gives 999; otherwise the raw stored size counts, keyword included, so
     * ["include","pro","trial"] gives 3 and ["pro"] gives 1. licenseTypes must be non-null here,
     * because getLicenseTypes() returns null otherwise and its result is dereferenced.
     */
    public int getPriority() {
        return (PqlList.TYPE.ALL.equals(getLicenseTypes().getType())) ? 999 : licenseTypes.size();
    }

    @Override
    public String toString() {
        return "\n{" + "\n toolbarText=" + toolbarText + ",\n toolbarColor=" + toolbarColor + ",\n toolbarTextColor="
                + toolbarTextColor + ",\n licenseTypes=" + licenseTypes + "\n}";
    }

}
