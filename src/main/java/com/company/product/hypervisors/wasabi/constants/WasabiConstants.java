package com.company.product.hypervisors.wasabi.constants;

public class WasabiConstants {
}
