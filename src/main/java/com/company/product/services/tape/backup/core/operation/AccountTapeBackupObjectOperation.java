package com.company.product.services.tape.backup.core.operation;

public class AccountTapeBackupObjectOperation {
}
