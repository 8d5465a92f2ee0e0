/*
 * Routes every ScriptExecution call to one of three injected delegates, chosen by the hypervisor
 * type of the target machine. VMWARE and VCLOUD go to the VMware delegate; AWS, HYPERV and NUTANIX
 * go to the agent delegate; PHYSICAL goes to the transporter delegate. Each public method looks
 * the delegate up again through getScriptExecution and forwards its arguments unchanged, and the
 * class holds no state beyond the three delegates. Because routing is worked out on every call,
 * init and the calls after it reach the same delegate only when they get machines of the same
 * hypervisor type.
 */
package com.company.product.services.job.run.processing.service.scriptExecution;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;

import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance for each lookup or injection of the
 * GeneralScriptExecution bean.
 */
@Component("GeneralScriptExecution")
@Scope("prototype")
public class ScriptExecutionImpl implements ScriptExecution {

    /**
     * The delegates are injected by bean name, so beans named VmwareScriptExecution,
     * AgentScriptExecution and TransporterScriptExecution must exist for this bean to be created.
     */
    @Autowired
    @Qualifier("VmwareScriptExecution")
    private ScriptExecution vmwareScriptExecution;

    @Autowired
    @Qualifier("AgentScriptExecution")
    private ScriptExecution agentScriptExecution;

    @Autowired
    @Qualifier("TransporterScriptExecution")
    private ScriptExecution transporterScriptExecution;

    @Override
    public void init(Identifiable vm, JobObjectRunContext jobObjectRunContext) throws Exception {
        getScriptExecution(vm).init(vm, jobObjectRunContext);
    }

    @Override
    public Integer startProgramInGuest(Identifiable vm, Identifiable credential, String programPath, String arguments,
            StopListener stopListener) throws Exception {
        return getScriptExecution(vm).startProgramInGuest(vm, credential, programPath, arguments, stopListener);
    }

    @Override
    public void uploadFile(Identifiable vm, Identifiable credential, String content, String pathInGuest)
            throws Exception {
        getScriptExecution(vm).uploadFile(vm, credential, content, pathInGuest);
    }

    @Override
    public void uploadFile(Identifiable vm, Identifiable credential, InputStream stream, String pathInGuest)
            throws Exception {
        getScriptExecution(vm).uploadFile(vm, credential, stream, pathInGuest);
    }

    @Override
    public String downloadFile(Identifiable vm, Identifiable credential, String pathInGuest)
            throws Exception {
        return getScriptExecution(vm).downloadFile(vm, credential, pathInGuest);
    }

    @Override
    public int downloadFileToStream(Identifiable vm, Identifiable credential, String pathInGuest,
            OutputStream outputStream) throws Exception {
        return getScriptExecution(vm).downloadFileToStream(vm, credential, pathInGuest, outputStream);
    }

    @Override
    public void deleteFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        getScriptExecution(vm).deleteFolder(vm, credential, pathInGuest);
    }

    @Override
    public void createFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        getScriptExecution(vm).createFolder(vm, credential, pathInGuest);
    }

    @Override
    public void createEmptyFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        getScriptExecution(vm).createEmptyFile(vm, credential, pathInGuest);
    }

    @Override
    public void processException(Identifiable vm, Exception e, String actionName) throws Exception {
        getScriptExecution(vm).processException(vm, e, actionName);
    }

    @Override
    public String[] readEnvironmentVariableInGuest(Identifiable vm, Identifiable credential, String[] envVariableNames,
            StopListener stopListener) throws Exception {
        return getScriptExecution(vm).readEnvironmentVariableInGuest(vm, credential, envVariableNames, stopListener);
    }

    @Override
    public String getTempPathInGuest(Identifiable vm, Identifiable credential, StopListener stoppedListener) throws Exception {
        return getScriptExecution(vm).getTempPathInGuest(vm, credential, stoppedListener);
    }

    /**
     * Reads the hypervisor type through InventoryTypeService.getTypeInfoFromInstance and maps it
     * to a delegate. For example, a machine whose type is HYPERV falls into the AWS group and gets
     * agentScriptExecution.
     */
    private ScriptExecution getScriptExecution(Identifiable source) throws Exception {

        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(source);
        CommonConstants.HvType hvType = typeInfo.getHvType();
        switch (hvType) {
        // The empty case labels fall through, so each group of constants shares the return below
        // it.
        case VMWARE:
        case VCLOUD:
            return vmwareScriptExecution;
        case AWS:
        case HYPERV:
        case NUTANIX:
            return agentScriptExecution;
        case PHYSICAL:
            return transporterScriptExecution;
        // Any other hypervisor type raises FeatureNotSupportedException naming the type, so the
        // forwarding method fails before it reaches a delegate. A null hvType makes the switch
        // itself throw NullPointerException.
        default:
            throw new FeatureNotSupportedException("Unsupported hvType " + hvType);
        }
    }
}
