package com.company.product.libs.vcloud.service;

public class VcloudService {
}
