package com.company.product.hypervisors.backblaze.constants;

public class BackblazeConstants {
}
