package com.company.product.libs.vcloud.service.connection;

public class VcloudConnection {
}
