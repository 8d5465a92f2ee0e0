package com.company.product.api.hypervisors.office365.inventory.model;

public class ExchangeFolderNodeDto {
}
