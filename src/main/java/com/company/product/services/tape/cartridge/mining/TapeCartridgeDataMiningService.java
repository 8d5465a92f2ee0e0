package com.company.product.services.tape.cartridge.mining;

public class TapeCartridgeDataMiningService {
}
