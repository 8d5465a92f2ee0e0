package com.company.product.api.services.tape.device.dto;

public class TapeSlotDto {
}
