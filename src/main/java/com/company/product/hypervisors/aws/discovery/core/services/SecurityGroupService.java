/*
 * Looks up SecurityGroup records through the injected GenericResolver by region, uuid, group id or
 * VPC. Each method makes one resolver call inside a try block. Any Throwable it raises, Errors
 * included, is rethrown as SecurityGroupServiceException with the original as its cause, so
 * callers handle a single checked type. The class keeps no state beyond the resolver that Spring
 * injects.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.SecurityGroupServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SecurityGroupService {

    /**
     * Resolver shared by every lookup. It is field-injected, so an instance made with plain new
     * has it null, and each call would then fail inside the try and surface as
     * SecurityGroupServiceException.
     */
    @Autowired
    private GenericResolver gr;

    public List<SecurityGroup> getByRegion(final Region region) throws SecurityGroupServiceException {

        try {

            return this.gr.getMultipleByAttribute(SecurityGroup.class, null,
                                                  "region", region);

        } catch (final Throwable t) {
            throw new SecurityGroupServiceException(t);
        }
    }

    public SecurityGroup getByUuid(final String uuid) throws SecurityGroupServiceException {

        try {

            return this.gr.getByUuid(SecurityGroup.class, uuid);

        } catch (final Throwable t) {
            throw new SecurityGroupServiceException(t);
        }
    }

    /**
     * Filters on region and groupId together, so a group id is resolved only within the given
     * region, and a single record comes back.
     */
    public SecurityGroup getByGroupIdAndRegion(final String groupId, final Region region) throws SecurityGroupServiceException {

        try {

            return this.gr.getSingleByAttribute(SecurityGroup.class, null,
                                                "region", region,
                                                "groupId", groupId);

        } catch (final Throwable t) {
            throw new SecurityGroupServiceException(t);
        }
    }

    /**
     * Passes null as the vpc attribute value next to the region, which is how this query separates
     * these groups from the VPC-bound ones fetched by getEc2VpcSecurityGroups.
     */
    public List<SecurityGroup> getEc2ClassicSecurityGroups(final Region region) throws SecurityGroupServiceException {

        try {

            return this.gr.getMultipleByAttribute(SecurityGroup.class, null,
                                                  "region", region,
                                                  "vpc", null);

        } catch (final Throwable t) {
            throw new SecurityGroupServiceException(t);
        }
    }

    /**
     * Filters on vpc alone; there is no region argument here because the query matches only the
     * given Vpc.
     */
    public List<SecurityGroup> getEc2VpcSecurityGroups(final Vpc vpc) throws SecurityGroupServiceException {

        try {

            return this.gr.getMultipleByAttribute(SecurityGroup.class, null,
                                                  "vpc", vpc);

        } catch (final Throwable t) {
            throw new SecurityGroupServiceException(t);
        }
    }
}
