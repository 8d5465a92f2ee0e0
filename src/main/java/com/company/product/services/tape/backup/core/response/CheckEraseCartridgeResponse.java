package com.company.product.services.tape.backup.core.response;

public class CheckEraseCartridgeResponse {
}
