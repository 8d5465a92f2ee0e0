package com.company.product.services.selfbackup.execution.model;

public class SelfBackupExecution {
}
