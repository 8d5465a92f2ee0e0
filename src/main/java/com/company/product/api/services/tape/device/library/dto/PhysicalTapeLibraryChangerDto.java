package com.company.product.api.services.tape.device.library.dto;

public class PhysicalTapeLibraryChangerDto {
}
