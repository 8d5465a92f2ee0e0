package com.company.product.services.savepoint.facade;

public interface SavepointFacadeIntegration {
}
