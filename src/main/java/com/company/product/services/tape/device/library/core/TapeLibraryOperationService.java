package com.company.product.services.tape.device.library.core;

public class TapeLibraryOperationService {
}
