package com.company.product.api.services.tape.location.dto;

public class TapeLocationDto {
}
