package com.company.product.services.exportbackup.core;

public class ExportBackupUtils {
}
