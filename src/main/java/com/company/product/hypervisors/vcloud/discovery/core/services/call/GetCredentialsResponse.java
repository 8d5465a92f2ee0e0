package com.company.product.hypervisors.vcloud.discovery.core.services.call;

public class GetCredentialsResponse {
}
