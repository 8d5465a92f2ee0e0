package com.company.product.services.tape.cartridge.mining;

import org.springframework.stereotype.Service;

/**
 * Queries over the stored cartridges for the overview. The overview statistics take it as a
 * collaborator but ask it nothing yet.
 */
@Service
public class TapeCartridgeDataMiningService {
}
