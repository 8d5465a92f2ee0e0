package com.company.product.services.security.role.core.call;

/**
 * Parameters of create role operation.
 */
public class CreateRoleRequest extends SaveRoleRequest {

}
