package com.company.product.hypervisors.vcloud.constants;

public class VcloudConstants {
}
