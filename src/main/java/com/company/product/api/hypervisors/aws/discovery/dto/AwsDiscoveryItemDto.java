/*
 * Carries one added AWS account to the client, adding the partition type, access key and region
 * list to the fields inherited from DiscoveryItemDto.
 */
package com.company.product.api.hypervisors.aws.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An added AWS account as the inventory shows it. The secret key is never sent back.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AwsDiscoveryItemDto extends DiscoveryItemDto {

    /**
     * The partition of AWS the account lives in.
     */
    public enum TYPE {
        /**
         * NORMAL is the standard partition; the other two name the GovCloud and Beijing
         * partitions.
         */
        NORMAL, US_GOVCLOUD, CHINA_BEIJING
    }

    private TYPE type;
    private String accessKey;
    private List<String> regions;
}
