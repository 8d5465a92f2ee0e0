package com.company.product.libs.office365.services.graph.model;

public class ExchangeGraphHostInfo {
}
