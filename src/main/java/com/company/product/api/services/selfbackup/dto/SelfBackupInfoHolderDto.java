package com.company.product.api.services.selfbackup.dto;

public class SelfBackupInfoHolderDto {
}
