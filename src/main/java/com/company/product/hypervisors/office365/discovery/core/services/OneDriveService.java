package com.company.product.hypervisors.office365.discovery.core.services;

public class OneDriveService {
}
