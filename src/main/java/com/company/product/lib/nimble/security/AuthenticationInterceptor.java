package com.company.product.lib.nimble.security;

public class AuthenticationInterceptor {
}
