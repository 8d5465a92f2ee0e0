package com.company.product.hypervisors.office365.job.run.action.jobObject.listener;

public class Office365JobSkippedItemsReportListener {
}
