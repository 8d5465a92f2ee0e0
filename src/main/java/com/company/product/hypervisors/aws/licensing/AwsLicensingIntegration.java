/*
 * Supplies the AWS answers to the generic questions of the shared licensing integration: which AWS
 * licensing property stands behind a generic creation check, and which unit AWS allocations are
 * counted in.
 */
package com.company.product.hypervisors.aws.licensing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.integration.AbstractSharedLicensingIntegration;

import org.springframework.stereotype.Component;

@Component
public class AwsLicensingIntegration extends AbstractSharedLicensingIntegration
{
    /**
     * Maps the generic property class to its AWS licensing property. Only job and inventory
     * creation are mapped; any other class throws FeatureNotSupportedException.
     */
    @Override
    public LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass)
    {
        LicensingConstants.PROPERTY property;
        // A null propertyClass throws NullPointerException at this switch and never reaches the
        // default branch. For example, INVENTORY_CAN_CREATE_FOR_HYPERVISOR yields
        // INVENTORY_CAN_CREATE_AWS.
        switch (propertyClass)
        {
            case JOB_CAN_CREATE_FOR_HYPERVISOR:
                property = LicensingConstants.PROPERTY.JOB_CAN_CREATE_AWS;
                break;
            case INVENTORY_CAN_CREATE_FOR_HYPERVISOR:
                property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_AWS;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported class: " + propertyClass);
        }
        return property;
    }

    /**
     * AWS allocations are counted per EC2 instance.
     */
    @Override
    public AllocationInfo.UNIT_TYPE getAllocationUnitType()
    {
        return AllocationInfo.UNIT_TYPE.EC2_INSTANCES;
    }
}
