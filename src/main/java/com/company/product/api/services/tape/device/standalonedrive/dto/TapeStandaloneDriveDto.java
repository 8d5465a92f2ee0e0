package com.company.product.api.services.tape.device.standalonedrive.dto;

public class TapeStandaloneDriveDto {
}
