package com.company.product.hypervisors.shared.vmware.scriptExecution;

public class ErrorProcessor {
}
