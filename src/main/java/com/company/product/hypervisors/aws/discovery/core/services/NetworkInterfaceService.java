/*
 * Lists the NetworkInterface records stored for one Ec2Instance through the GenericResolver.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.NetworkInterfaceServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.NetworkInterface;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NetworkInterfaceService
{
    @Autowired
    private GenericResolver gr;

    //======================================================================================================================
    public List< NetworkInterface > getByEc2Instance( Ec2Instance ec2Instance ) throws NetworkInterfaceServiceException
    {
        try
        {
            // Matches on the ec2Instance attribute with no ordering restriction; any Throwable
            // from the query is rethrown as NetworkInterfaceServiceException.
            return gr.getMultipleByAttribute( NetworkInterface.class, null, new Object[]{ "ec2Instance", ec2Instance } );
        }
        catch ( Throwable t )
        {
            throw new NetworkInterfaceServiceException( t );
        }
    }
}
