/*
 * Pairs a coarse exception category with a human-readable description, both fixed at construction
 * and exposed through getters.
 */
package com.company.product.services.hypervisor.core.call;

//==========================================================================
public class DescribeExceptionResponse
{
    //-----------------------------------------------------------------------
    public enum EXCEPTION_TYPE
    {
        /**
         * Four categories; a described exception carries exactly one of them, or null if null was
         * passed to the constructor.
         */
        GENERIC,
        AUTHORIZATION,
        CONNECTION,
        PROXY_CONNECTION
    }

    // Instance members.
    private EXCEPTION_TYPE type;
    /**
     * Free text; the constructor stores whatever it receives, including null.
     */
    private String description;

    //-----------------------------------------------------------------------
    public DescribeExceptionResponse(EXCEPTION_TYPE type, String description)
    {
        this.type = type;
        this.description = description;
    }

    //-----------------------------------------------------------------------
    public EXCEPTION_TYPE getType()
    {
        return type;
    }

    //-----------------------------------------------------------------------
    public String getDescription()
    {
        return description;
    }
}
//==========================================================================
