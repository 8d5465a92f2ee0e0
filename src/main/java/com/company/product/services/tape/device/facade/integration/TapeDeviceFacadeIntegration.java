package com.company.product.services.tape.device.facade.integration;

public class TapeDeviceFacadeIntegration {
}
