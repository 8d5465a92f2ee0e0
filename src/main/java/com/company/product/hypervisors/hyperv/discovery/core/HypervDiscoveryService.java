package com.company.product.hypervisors.hyperv.discovery.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.hyperv.job.backup.HypervMetadata;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathResponse;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.operations.AccountSavepointOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.AccountVirtualMachineOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.CreatePathOperation;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The Hyper-V discovery as the jobs use it: target folders, accounting of replicas and their savepoints, and the
 * metadata kept with a backup.
 */
@Service("hypervDiscoveryService")
public class HypervDiscoveryService {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private CreatePathOperation createPathOperation;
    @Autowired
    private AccountVirtualMachineOperation accountVirtualMachineOperation;
    @Autowired
    private AccountSavepointOperation accountSavepointOperation;

    public int getDiscoveryItemCount() {
        return gr.getInstanceCount(HypervDiscoveryItem.class);
    }

    public CreatePathResponse createPath(CreatePathRequest request) throws HypervDiscoveryServiceException {
        return createPathOperation.run(request);
    }

    public AccountVirtualMachineResponse accountVirtualMachine(AccountVirtualMachineRequest request) throws HypervDiscoveryServiceException {
        return accountVirtualMachineOperation.run(request);
    }

    public void accountSavepoints(AccountSavepointsRequest request) throws HypervDiscoveryServiceException {
        accountSavepointOperation.run(request);
    }

    /**
     * The job facts a backup keeps with the savepoint of the machine.
     */
    public HypervMetadata collectVmMetadata(CreateSavepointMetadataRequest request) {
        return new HypervMetadata()
                .setJobName(request.getJobName())
                .setJobUuid(request.getJobUuid())
                .setUseJobRetention(request.getUseJobRetention())
                .setExpired(request.getExpired())
                .setCopied(request.getCopied())
                .setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));
    }
}
