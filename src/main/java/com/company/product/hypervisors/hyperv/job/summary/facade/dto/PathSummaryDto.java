/*
 * Mutable holder for a path's capacity figures and descriptive strings, filled through setters
 * that each return this, so calls can be chained.
 */
package com.company.product.hypervisors.hyperv.job.summary.facade.dto;

/**
 * Path summary
 */
public class PathSummaryDto
{
    /**
     * Size and free are boxed Longs, so either may be null when unset, and nothing here keeps free
     * at or below size.
     */
    private Long   size; //size of the path - total
    private Long   free; //free of the path
    private String location; //path location
    private String type; //path type

    public Long getSize()
    {
        return size;
    }

    public PathSummaryDto setSize(Long size)
    {
        this.size = size;
        return this;
    }

    public Long getFree()
    {
        return free;
    }

    public PathSummaryDto setFree(Long free)
    {
        this.free = free;
        return this;
    }

    public String getLocation()
    {
        return location;
    }

    public PathSummaryDto setLocation(String location)
    {
        this.location = location;
        return this;
    }

    public String getType()
    {
        return type;
    }

    public PathSummaryDto setType(String type)
    {
        this.type = type;
        return this;
    }
}
