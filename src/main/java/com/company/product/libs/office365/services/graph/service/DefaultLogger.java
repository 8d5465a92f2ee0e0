package com.company.product.libs.office365.services.graph.service;

public class DefaultLogger {
}
