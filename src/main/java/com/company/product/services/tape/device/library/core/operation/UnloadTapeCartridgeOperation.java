package com.company.product.services.tape.device.library.core.operation;

public class UnloadTapeCartridgeOperation {
}
