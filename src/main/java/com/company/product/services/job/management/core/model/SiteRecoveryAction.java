package com.company.product.services.job.management.core.model;

public class SiteRecoveryAction {
    public enum TYPE {
    }
    public enum WAITING_BEHAVIOR {
    }
}
