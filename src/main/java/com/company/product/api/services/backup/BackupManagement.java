package com.company.product.api.services.backup;

public interface BackupManagement {
}
