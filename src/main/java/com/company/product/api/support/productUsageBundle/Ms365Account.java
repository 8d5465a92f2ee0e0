/*
 * Item counts for one account, written with hand-made setters instead of Lombok. Each setter
 * stores its argument and returns this, so a whole account can be filled in one chained expression
 * such as new Ms365Account().setNoOfMS365UserMailboxes(5).setNoOfMS365Teams(2). Any count that is
 * not set stays 0.
 */
package com.company.product.api.support.productUsageBundle;

/**
 * A Microsoft 365 account in the inventory.
 */
public class Ms365Account {
    private long noOfMS365UserMailboxes;
    private long noOfMS365GroupMailboxes;
    private long noOfMS365OtherMailboxes;
    private long noOfMS365OneDrives;
    private long noOfMS365NonPersonalSites;
    private long noOfMS365PersonalSites;
    private long noOfMS365GroupSites;
    private long noOfMS365Teams;

    /**
     * The setters may be called in any order, and a repeated call overwrites the earlier value.
     */
    public Ms365Account setNoOfMS365UserMailboxes(long noOfMS365UserMailboxes) {
        this.noOfMS365UserMailboxes = noOfMS365UserMailboxes;
        return this;
    }

    public Ms365Account setNoOfMS365GroupMailboxes(long noOfMS365GroupMailboxes) {
        this.noOfMS365GroupMailboxes = noOfMS365GroupMailboxes;
        return this;
    }

    public Ms365Account setNoOfMS365OtherMailboxes(long noOfMS365OtherMailboxes) {
        this.noOfMS365OtherMailboxes = noOfMS365OtherMailboxes;
        return this;
    }

    /**
     * Reads the field that setNoOfMS365Onedrives writes; note the lower-case d in that setter's
     * name.
     */
    public long getNoOfMS365OneDrives() {
        return noOfMS365OneDrives;
    }

    public Ms365Account setNoOfMS365Onedrives(long noOfMS365OneDrives) {
        this.noOfMS365OneDrives = noOfMS365OneDrives;
        return this;
    }

    public Ms365Account setNoOfMS365NonPersonalSites(long noOfMS365NonPersonalSites) {
        this.noOfMS365NonPersonalSites = noOfMS365NonPersonalSites;
        return this;
    }

    public Ms365Account setNoOfMS365PersonalSites(long noOfMS365PersonalSites) {
        this.noOfMS365PersonalSites = noOfMS365PersonalSites;
        return this;
    }

    public Ms365Account setNoOfMS365GroupSites(long noOfMS365GroupSites) {
        this.noOfMS365GroupSites = noOfMS365GroupSites;
        return this;
    }

    public Ms365Account setNoOfMS365Teams(long noOfMS365Teams) {
        this.noOfMS365Teams = noOfMS365Teams;
        return this;
    }
}
