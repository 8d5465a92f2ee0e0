package com.company.product.lib.nimble.api.accessor;

public class NimbleApiAccessor {
}
