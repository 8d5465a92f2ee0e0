package com.company.product.api.hypervisors.office365.globalsearch.dto.item.sharepoint;

public class SharePointInfoDto {
}
