/*
 * Pairs one Exchange mailbox with the stop listener used while refreshing it; both are fixed at
 * construction, since there are no setters. Unlike the OneDrive, SharePoint and Team requests, it
 * also inherits AsyncSupportedRequest state.
 */
package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshExchangeMailboxRequest extends AsyncSupportedRequest {
    private ExchangeMailbox exchangeMailbox;
    private StopListener stopListener;

    public RefreshExchangeMailboxRequest(ExchangeMailbox exchangeMailbox, StopListener stopListener) {
        this.exchangeMailbox = exchangeMailbox;
        this.stopListener = stopListener;
    }

    public ExchangeMailbox getExchangeMailbox() {
        return exchangeMailbox;
    }

    public StopListener getStopListener() {
        return stopListener;
    }
}
