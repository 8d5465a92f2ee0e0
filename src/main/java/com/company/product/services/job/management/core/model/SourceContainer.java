/*
 * Declares the settable properties of the container that SourceObject.getParentContainer returns:
 * a position, a source vid and target placement values. Each setter returns the container so calls
 * can be chained.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;

import java.util.List;

public interface SourceContainer extends Identifiable, HasSourceVid {

    Integer getPosition();

    SourceContainer setPosition(Integer position);

    SourceContainer setSourceVid(String propertySourceVid);

    /**
     * Unlike SourceObject.getTargetVid, which returns a single String, the container holds a list
     * of target vids.
     */
    List<String> getTargetVid();

    SourceContainer setTargetVid(List<String> targetVid);

    String getTargetInstanceType();

    SourceContainer setTargetInstanceType(String targetInstanceType);

    Boolean getLaunchIntoEc2Classic();

    SourceContainer setLaunchIntoEc2Classic(Boolean launchIntoEc2Classic);

    String getTargetPath();

    SourceContainer setTargetPath(String targetPath);

    String getTargetStorageVid();

    SourceContainer setTargetStorageVid(String targetStorageVid);

    String getTargetVmFolderVid();

    SourceContainer setTargetVmFolderVid(String targetVmFolderVid);

    String getTargetLuVid();

    SourceContainer setTargetLuVid(String targetLuVid);

    String getTargetVpcVid();

    SourceContainer setTargetVpcVid(String vpcVid);

    String getTargetSubnetVid();

    SourceContainer setTargetSubnetVid(String subnetVid);

    String getTargetAvailabilityZoneVid();

    SourceContainer setTargetAvailabilityZoneVid(String availabilityZoneVid);

    /**
     * Several security group vids travel in one String, and this interface does not fix a
     * separator.
     */
    String getTargetSecurityGroupVids();

    SourceContainer setTargetSecurityGroupVids(String securityGroupVids);

    String getTargetKeyPairVid();

    SourceContainer setTargetKeyPairVid(String keyPairVid);

    String getTargetInstanceAccessType();

    SourceContainer setTargetInstanceAccessType(String targetInstanceAccessType);

}
