/*
 * Gathers a virtual machine, a credential, a stop listener, a script execution, a list of skipped
 * SCSI ids and a hypervisor type into one request.
 */
package com.company.product.services.indexing.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class PrepareRequest {
    private VirtualMachine vm;
    private Identifiable credential;
    private StopListener stopListener;
    private ScriptExecution scriptExecution;
    private List<String> skippedScsiIdList;
    private CommonConstants.HvType hvType;
}
