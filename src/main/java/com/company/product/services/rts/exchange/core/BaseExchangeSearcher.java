/*
 * Base for the Exchange searchers, giving subclasses an ExchangeService injected by Spring through
 * a private setter.
 */
package com.company.product.services.rts.exchange.core;

import org.springframework.beans.factory.annotation.Autowired;

public class BaseExchangeSearcher {

    protected ExchangeService exchangeService;

    @Autowired
    private void setExchangeService(ExchangeService exchangeService) {
        this.exchangeService = exchangeService;
    }
}
