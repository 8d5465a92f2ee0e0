/*
 * Bundles the inputs of a cleanup call: a virtual machine, a credential, a stop listener and a
 * script execution. Lombok generates accessors, equals, hashCode, toString and a builder.
 */
package com.company.product.services.indexing.core.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CleanupRequest {
    private VirtualMachine vm;
    private Identifiable credential;
    private StopListener stopListener;
    private ScriptExecution scriptExecution;
}
