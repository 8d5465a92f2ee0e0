package com.company.product.hypervisors.office365.discovery.core.operations;

public class RefreshSharePointOperation {
}
