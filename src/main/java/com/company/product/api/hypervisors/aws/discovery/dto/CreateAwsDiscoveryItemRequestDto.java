/*
 * Input to AwsDiscovery.create, which answers with the new item's Long id; the update request
 * extends this class, so any field added here also becomes part of an update.
 */
package com.company.product.api.hypervisors.aws.discovery.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An AWS account to add: its name in the inventory, partition, keys and the regions to discover
 * (none means all).
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateAwsDiscoveryItemRequestDto {
    private String name;
    private AwsDiscoveryItemDto.TYPE type;
    private List<String> regions;
    private String accessKey;
    private String secretAccessKey;
}
