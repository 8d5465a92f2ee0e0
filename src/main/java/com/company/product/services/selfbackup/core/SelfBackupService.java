package com.company.product.services.selfbackup.core;

public class SelfBackupService {
}
