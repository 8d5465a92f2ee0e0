package com.company.product.api.hypervisors.office365.discovery;

public interface Office365Discovery {
}
