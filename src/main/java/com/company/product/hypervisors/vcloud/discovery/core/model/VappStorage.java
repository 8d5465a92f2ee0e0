package com.company.product.hypervisors.vcloud.discovery.core.model;

/**
 * The storage of a vApp as an inventory type. Items of this type are not stored: the type only names it in vids and
 * type lookups.
 */
public class VappStorage {
}
