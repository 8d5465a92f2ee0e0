package com.company.product.services.tape.device.drive.core;

public class TapeDriveService {
}
