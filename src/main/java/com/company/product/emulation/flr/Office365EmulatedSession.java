/*
 * Office 365 sessions reuse the Exchange emulation unchanged, passing the database path straight
 * through.
 */
package com.company.product.emulation.flr;

public class Office365EmulatedSession extends ExchangeOlrEmulatedSession {

    public Office365EmulatedSession(String dbPath) {
        super(dbPath);
    }
}
