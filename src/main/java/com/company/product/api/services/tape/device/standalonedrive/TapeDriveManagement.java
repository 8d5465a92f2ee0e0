package com.company.product.api.services.tape.device.standalonedrive;

public interface TapeDriveManagement {
}
