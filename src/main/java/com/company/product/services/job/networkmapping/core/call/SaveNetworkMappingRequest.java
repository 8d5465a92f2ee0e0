/*
 * Carries the values that NetworkMappingService.save copies onto a NetworkMapping entity; each
 * setter returns this so a request can be built in one chained expression.
 */
package com.company.product.services.job.networkmapping.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping;

public class SaveNetworkMappingRequest
{
    /**
     * Null, or any value ValidationUtils.isValidId rejects, makes save create a new mapping; a
     * valid id makes save load and overwrite that row.
     */
    private Long id;
    private CommonConstants.HvType hvType;
    private String sourceNetworkVid;
    /**
     * Stored only when targetNetworkType is NETWORK, otherwise save writes null in its place. In
     * the same way, testNetworkVid is kept only when the effective test type is NETWORK.
     */
    private String targetNetworkVid;
    private NetworkMapping.NETWORK_TYPE targetNetworkType;
    private String testNetworkVid;
    /**
     * May be left null, in which case save uses ISOLATED_NETWORK. targetNetworkType, by contrast,
     * must be set, because save switches on it directly.
     */
    private NetworkMapping.NETWORK_TYPE testNetworkType;

    public CommonConstants.HvType getHvType()
    {
        return hvType;
    }

    public SaveNetworkMappingRequest setHvType(CommonConstants.HvType hvType)
    {
        this.hvType = hvType;
        return this;
    }

    public Long getId()
    {
        return id;
    }

    public SaveNetworkMappingRequest setId(Long id)
    {
        this.id = id;
        return this;
    }

    public String getSourceNetworkVid()
    {
        return sourceNetworkVid;
    }

    public SaveNetworkMappingRequest setSourceNetworkVid(String sourceNetworkVid)
    {
        this.sourceNetworkVid = sourceNetworkVid;
        return this;
    }

    public String getTargetNetworkVid()
    {
        return targetNetworkVid;
    }

    public SaveNetworkMappingRequest setTargetNetworkVid(String targetNetworkVid)
    {
        this.targetNetworkVid = targetNetworkVid;
        return this;
    }

    public NetworkMapping.NETWORK_TYPE getTargetNetworkType()
    {
        return targetNetworkType;
    }

    public SaveNetworkMappingRequest setTargetNetworkType(NetworkMapping.NETWORK_TYPE targetNetworkType)
    {
        this.targetNetworkType = targetNetworkType;
        return this;
    }

    public String getTestNetworkVid()
    {
        return testNetworkVid;
    }

    public SaveNetworkMappingRequest setTestNetworkVid(String testNetworkVid)
    {
        this.testNetworkVid = testNetworkVid;
        return this;
    }

    public NetworkMapping.NETWORK_TYPE getTestNetworkType()
    {
        return testNetworkType;
    }

    public SaveNetworkMappingRequest setTestNetworkType(NetworkMapping.NETWORK_TYPE testNetworkType)
    {
        this.testNetworkType = testNetworkType;
        return this;
    }
}
