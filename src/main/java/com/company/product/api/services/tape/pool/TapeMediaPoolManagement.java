package com.company.product.api.services.tape.pool;

public interface TapeMediaPoolManagement {
}
