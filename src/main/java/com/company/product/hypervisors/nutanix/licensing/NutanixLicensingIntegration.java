/*
 * Plugs Nutanix into the shared licensing integration by choosing the Nutanix property for the two
 * generic creation checks and counting allocations per machine.
 */
package com.company.product.hypervisors.nutanix.licensing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.integration.AbstractSharedLicensingIntegration;

import org.springframework.stereotype.Component;

/**
 * Holds no state; the two overrides below are its only Nutanix-specific answers.
 */
@Component
public class NutanixLicensingIntegration extends AbstractSharedLicensingIntegration
{
    /**
     * Maps the generic property class to its Nutanix licensing property. Only job and inventory
     * creation are mapped; any other class throws FeatureNotSupportedException.
     */
    @Override
    public LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass)
    {
        LicensingConstants.PROPERTY property;
        // A null propertyClass makes this enum switch throw NullPointerException before the
        // default branch is reached.
        switch (propertyClass)
        {
            case JOB_CAN_CREATE_FOR_HYPERVISOR:
                property = LicensingConstants.PROPERTY.JOB_CAN_CREATE_NUTANIX;
                break;
            case INVENTORY_CAN_CREATE_FOR_HYPERVISOR:
                property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_NUTANIX;
                break;
            default:
                // The message carries the rejected constant, as "unsupported class: " followed by
                // its name.
                throw new FeatureNotSupportedException("unsupported class: " + propertyClass);
        }
        return property;
    }

    /**
     * Nutanix allocations are counted per VM.
     */
    @Override
    public AllocationInfo.UNIT_TYPE getAllocationUnitType()
    {
        return AllocationInfo.UNIT_TYPE.VM;
    }
}
