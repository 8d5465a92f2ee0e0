package com.company.product.services.tape.backup.facade;

public class TapeBackupDtoConverter {
}
