package com.company.product.hypervisors.vcloud.util;

public class VcloudUtils {
}
