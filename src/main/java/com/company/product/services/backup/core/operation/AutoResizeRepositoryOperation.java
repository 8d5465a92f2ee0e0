package com.company.product.services.backup.core.operation;

public class AutoResizeRepositoryOperation {
}
