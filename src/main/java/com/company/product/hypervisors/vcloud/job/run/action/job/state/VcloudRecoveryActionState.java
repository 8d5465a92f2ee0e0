package com.company.product.hypervisors.vcloud.job.run.action.job.state;

public class VcloudRecoveryActionState {
}
