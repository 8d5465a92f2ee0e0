package com.company.product.services.selfbackup.core.operation;

public class InitializeDefaultStateOperation {
}
