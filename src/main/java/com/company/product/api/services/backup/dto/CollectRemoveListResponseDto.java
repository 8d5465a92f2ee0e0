package com.company.product.api.services.backup.dto;

public class CollectRemoveListResponseDto {
}
