package com.company.product.hypervisors.hpe3par.constants;

public class Hpe3ParConstants {
}
