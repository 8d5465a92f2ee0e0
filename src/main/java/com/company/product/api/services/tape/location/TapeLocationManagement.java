package com.company.product.api.services.tape.location;

public interface TapeLocationManagement {
}
