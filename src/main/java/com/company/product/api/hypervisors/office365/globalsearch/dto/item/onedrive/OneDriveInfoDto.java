package com.company.product.api.hypervisors.office365.globalsearch.dto.item.onedrive;

public class OneDriveInfoDto {
}
