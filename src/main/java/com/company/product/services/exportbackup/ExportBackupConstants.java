package com.company.product.services.exportbackup;

public class ExportBackupConstants {
}
