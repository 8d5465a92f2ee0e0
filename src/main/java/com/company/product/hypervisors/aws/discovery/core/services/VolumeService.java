/*
 * Lists the Volume records tied to one Ec2Instance by filtering GenericResolver on the ec2Instance
 * attribute. Any Throwable the lookup raises, Errors included, is rethrown as
 * VolumeServiceException with the original as its cause.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.VolumeServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VolumeService {

    @Autowired
    private GenericResolver gr;

    public List<Volume> getByEc2Instance(final Ec2Instance ec2Instance) throws VolumeServiceException {

        try {

            return this.gr.getMultipleByAttribute(Volume.class, null,
                                                  "ec2Instance", ec2Instance);

        } catch (final Throwable t) {
            throw new VolumeServiceException(t);
        }
    }
}
