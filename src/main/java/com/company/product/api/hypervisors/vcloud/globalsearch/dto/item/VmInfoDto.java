package com.company.product.api.hypervisors.vcloud.globalsearch.dto.item;

public class VmInfoDto {
}
