/*
 * Reads Vpc records through GenericResolver, either all VPCs of a region or one by vpcId within a
 * region. Each lookup rethrows any Throwable as VpcServiceException with the original as its
 * cause.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.VpcServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VpcService {

    @Autowired
    private GenericResolver gr;

    public List<Vpc> getByRegion(final Region region) throws VpcServiceException {

        try {

            return this.gr.getMultipleByAttribute(Vpc.class, null,
                                                  "region", region);

        } catch (final Throwable t) {
            throw new VpcServiceException(t);
        }
    }

    /**
     * Filters on region and vpcId together, so a VPC id is resolved only inside the given region,
     * the same way SecurityGroupService resolves group ids.
     */
    public Vpc getByVpcIdAndRegion(final String vpcId, final Region region) throws VpcServiceException {

        try {

            return this.gr.getSingleByAttribute(Vpc.class, null,
                                                "region", region,
                                                "vpcId", vpcId);

        } catch (final Throwable t) {
            throw new VpcServiceException(t);
        }
    }
}
