package com.company.product.services.backup.core;

public class BackupService {
}
