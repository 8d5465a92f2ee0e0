package com.company.product.services.selfbackup.core.model;

public class SelfBackupOptions {
}
