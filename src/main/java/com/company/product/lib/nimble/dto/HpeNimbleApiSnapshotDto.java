package com.company.product.lib.nimble.dto;

public class HpeNimbleApiSnapshotDto {
}
