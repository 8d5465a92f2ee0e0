/*
 * Describes one detail block of a protection coverage report as two mirrored halves, one for
 * protected items and one for unprotected items. Each half has a title, a second title stored
 * under the no-prefixed name, and a ProtectionInfoDto with the item details. The halves share no
 * state, so setting one never touches the other. ReportProtectionCoverageInfoDto keeps a list of
 * these as its detail list. Setters return this for chaining, and all six fields start null.
 */
package com.company.product.services.reporting.core.dto;

public class ProtectedHypervisorInfoDto
{

    private String protectedTitle;
    private String noProtectedTitle;
    /**
     * Stored by reference, so later changes made to the passed ProtectionInfoDto show through this
     * getter.
     */
    private ProtectionInfoDto protectedItemsInfo;
    private String unprotectedTitle;
    private String noUnprotectedTitle;
    private ProtectionInfoDto unprotectedItemsInfo;

    public ProtectedHypervisorInfoDto setProtectedTitle(String protectedTitle)
    {
        this.protectedTitle = protectedTitle;
        return this;
    }

    public ProtectedHypervisorInfoDto setNoProtectedTitle(String noProtectedTitle)
    {
        this.noProtectedTitle = noProtectedTitle;
        return this;
    }

    public ProtectedHypervisorInfoDto setProtectedItemsInfo(ProtectionInfoDto protectedItemsInfo)
    {
        this.protectedItemsInfo = protectedItemsInfo;
        return this;
    }

    public ProtectedHypervisorInfoDto setUnprotectedTitle(String unprotectedTitle)
    {
        this.unprotectedTitle = unprotectedTitle;
        return this;
    }

    public ProtectedHypervisorInfoDto setNoUnprotectedTitle(String noUnprotectedTitle)
    {
        this.noUnprotectedTitle = noUnprotectedTitle;
        return this;
    }

    public ProtectedHypervisorInfoDto setUnprotectedItemsInfo(ProtectionInfoDto unprotectedItemsInfo)
    {
        this.unprotectedItemsInfo = unprotectedItemsInfo;
        return this;
    }

    public String getProtectedTitle()
    {
        return protectedTitle;
    }

    public String getNoProtectedTitle()
    {
        return noProtectedTitle;
    }

    public ProtectionInfoDto getProtectedItemsInfo()
    {
        return protectedItemsInfo;
    }

    public String getUnprotectedTitle()
    {
        return unprotectedTitle;
    }

    public String getNoUnprotectedTitle()
    {
        return noUnprotectedTitle;
    }

    public ProtectionInfoDto getUnprotectedItemsInfo()
    {
        return unprotectedItemsInfo;
    }
}
