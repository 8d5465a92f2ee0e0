package com.company.product.api.services.tape.backup.dto;

public class TapeBackupObjectDto {
}
