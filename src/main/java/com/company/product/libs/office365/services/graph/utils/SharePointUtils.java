package com.company.product.libs.office365.services.graph.utils;

public class SharePointUtils {
}
