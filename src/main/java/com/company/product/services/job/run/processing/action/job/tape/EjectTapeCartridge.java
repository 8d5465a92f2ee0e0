/*
 * Post-run action that moves the cartridge out of the drive used by the job, whatever the job's
 * outcome. It finds the tape device and drive from the ids held in the
 * TapeCartridgeExecutionOrderState of the run context. It then asks the cartridge service which
 * cartridge sits in that drive and hands it to the device's job service integration. A missing
 * device, drive or cartridge is not an error; the action succeeds without moving anything.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Ejects cartridge from drive after the job is run.
 * Job run state and results are not taken into account.
 */
@Component(EjectTapeCartridge.BEAN_NAME)
@Scope("prototype")
public class EjectTapeCartridge extends AbstractJobTapeAction implements SupportsPostRun {

    public final static String BEAN_NAME = "EjectTapeCartridge";

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request)
    {
        try {
            Job job = gr.reattach(request.getContext().getJob());
            TapeCartridgeExecutionOrderState tapeCartridgeState = request.getContext().getActionState(TapeCartridgeExecutionOrderState.class);
            // Both lookups use ids stored in the shared order state, and their results are checked
            // for null before use.
            TapeDevice currentDevice = InventoryUtils.get(gr, tapeCartridgeState.getDeviceVid());
            Drive currentDrive = InventoryUtils.get(gr, tapeCartridgeState.getDriveVid());

            // Without both a device and a drive there is nothing to eject, so the action simply
            // succeeds.
            if (currentDevice != null && currentDrive != null) {
                TapeCartridge targetCartridge = tapeCartridgeService.getInsertedCartridgeInDrive(currentDrive);
                if (targetCartridge != null) {
                    // The inner try keeps move errors away from the outer handler, so only
                    // failures while reading the state or finding the device, drive or cartridge
                    // make the action fail.
                    try {
                        tapeService.getTapeDeviceJobServiceIntegration(currentDevice)
                            .moveCartridgeAfterJobRunFinish(job, targetCartridge);
                    } catch (Throwable t2) {
                        // a failed move is only reported, the action still succeeds
                        alerter.error(t2);
                    }
                }
            }

            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(Lang.get("services.tape.job.eject.tape.cartridge.failed"));
        }
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext)
    {
        // Fixed post-run weight of 2.
        return 2;
    }
}
