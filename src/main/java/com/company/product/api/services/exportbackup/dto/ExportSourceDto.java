package com.company.product.api.services.exportbackup.dto;

public class ExportSourceDto {
}
