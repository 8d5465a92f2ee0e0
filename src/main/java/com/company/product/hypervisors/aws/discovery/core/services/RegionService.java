/*
 * Looks up the Region records of an AWS discovery item and counts what each region holds.
 * countDescendants adds the EC2 instance count from Ec2InstanceService to the AMI count from
 * AmiService. Ec2InstanceService in turn uses get(di) to find the instances of a discovery item,
 * so the two services are injected into each other.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.RegionServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RegionService
{
    @Autowired
    private GenericResolver gr;

    @Autowired
    private Ec2InstanceService ec2InstanceService;

    @Autowired
    private AmiService amiService;

    //======================================================================================================================
    public List< Region > get( AwsDiscoveryItem di ) throws RegionServiceException
    {
        try
        {
            // Regions are returned ordered by Restriction.NAME_ASC_CI.
            return gr.getMultipleByAttribute( Region.class, Restriction.NAME_ASC_CI, new Object[]{ "discoveryItem", di } );
        }
        catch ( Throwable t )
        {
            throw new RegionServiceException( t );
        }
    }

    //======================================================================================================================
    public Region get( AwsDiscoveryItem di, String regionId ) throws RegionServiceException
    {
        try
        {
            // The regionId argument is matched against the region's uuid attribute within the
            // given discovery item.
            return gr.getSingleByAttribute( Region.class, null, new Object[]{ "discoveryItem", di, "uuid", regionId } );
        }
        catch ( Throwable t )
        {
            throw new RegionServiceException( t );
        }
    }

    public int countDescendants( Region region ) throws RegionServiceException
    {
        try
        {
            int total = 0;
            // A region with 3 instances and 2 AMIs gives 5; an exception from either count is
            // wrapped in RegionServiceException.
            total += ec2InstanceService.countDescendantsByRegion( region );
            total += amiService.countDescendantsByRegion( region );
            return total;
        }
        catch ( Throwable t )
        {
            throw new RegionServiceException( t );
        }
    }
}
