package com.company.product.api.services.selfbackup;

public interface SelfBackupManagement {
}
