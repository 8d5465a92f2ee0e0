/*
 * Describes a search for virtual machines on one hypervisor type: which attribute to match, how to
 * compare it, and the text to compare against. Fields start null and are filled through chained
 * setters, each returning this, for example new
 * GetVirtualMachinesRequest().setHvType(type).setIdentificationMethod(IDENTIFICATION_METHOD.NAME).setIdentificationMethodOptions(IDENTIFICATION_METHOD_OPTIONS.STARTS_WITH).setSearchString(text).
 */
package com.company.product.services.hypervisor.core.call;

import com.company.product.constants.CommonConstants;

//==========================================================================
public class GetVirtualMachinesRequest
{
    //-----------------------------------------------------------------------
    public enum IDENTIFICATION_METHOD
    {
        /**
         * Selects which attribute of a virtual machine the search string is matched against: its
         * name, its id or a tag.
         */
        NAME,
        ID,
        TAG
    }

    //-----------------------------------------------------------------------
    public enum IDENTIFICATION_METHOD_OPTIONS
    {
        /**
         * Selects the kind of comparison applied between that attribute and the search string.
         */
        EQUALS,
        CONTAINS,
        STARTS_WITH,
        ENDS_WITH
    }

    // Instance members.
    private CommonConstants.HvType hvType;
    /**
     * All four fields default to null because the class has only the implicit no-argument
     * constructor.
     */
    private IDENTIFICATION_METHOD identificationMethod;
    private IDENTIFICATION_METHOD_OPTIONS identificationMethodOptions;
    /**
     * Stays null if setSearchString is never called.
     */
    private String searchString;

    //-----------------------------------------------------------------------
    public CommonConstants.HvType getHvType()
    {
        return hvType;
    }

    //-----------------------------------------------------------------------
    public GetVirtualMachinesRequest setHvType(CommonConstants.HvType hvType)
    {
        this.hvType = hvType;
        return this;
    }

    //-----------------------------------------------------------------------
    public IDENTIFICATION_METHOD getIdentificationMethod()
    {
        return identificationMethod;
    }

    //-----------------------------------------------------------------------
    public GetVirtualMachinesRequest setIdentificationMethod(IDENTIFICATION_METHOD identificationMethod)
    {
        this.identificationMethod = identificationMethod;
        return this;
    }

    //-----------------------------------------------------------------------
    public IDENTIFICATION_METHOD_OPTIONS getIdentificationMethodOptions()
    {
        return identificationMethodOptions;
    }

    //-----------------------------------------------------------------------
    public GetVirtualMachinesRequest setIdentificationMethodOptions(
            IDENTIFICATION_METHOD_OPTIONS identificationMethodOptions)
    {
        this.identificationMethodOptions = identificationMethodOptions;
        return this;
    }

    //-----------------------------------------------------------------------
    public String getSearchString() { return searchString; }

    //-----------------------------------------------------------------------
    public GetVirtualMachinesRequest setSearchString(String searchString)
    {
        this.searchString = searchString;
        return this;
    }
}
//==========================================================================
