package com.company.product.libs.office365.services;

public class Office365LibraryConstants {
}
