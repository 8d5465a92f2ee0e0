package com.company.product.api.services.tape.pool.dto;

public class TapeMediaPoolDto {
}
