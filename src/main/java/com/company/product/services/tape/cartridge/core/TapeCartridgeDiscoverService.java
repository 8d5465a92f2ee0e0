package com.company.product.services.tape.cartridge.core;

public class TapeCartridgeDiscoverService {
}
