package com.company.product.api.services.tape.device.library;

public interface TapeLibraryManagement {
}
