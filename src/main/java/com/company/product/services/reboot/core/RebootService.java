/*
 * Entry point for restarting the services. doReboot runs the reboot operation either inline or as
 * a queued background task, and getRebootState returns the operation's state snapshot unchanged.
 * In async mode the outcome is reported through the request's success and failure callbacks. In
 * sync mode a failure is thrown to the caller as RebootServiceException.
 */
package com.company.product.services.reboot.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reboot.core.call.StartRebootRequest;
import com.company.product.services.reboot.core.dto.RebootStateHolder;
import com.company.product.services.reboot.core.operation.RebootOperation;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RebootService {

    @Autowired
    private RebootOperation rebootOperation;
    @Autowired
    private TaskExecutorService taskExecutorService;

    public void doReboot(StartRebootRequest request) throws RebootServiceException {
        try {
            // In async mode this method returns as soon as the task is queued. A failure inside
            // the operation goes to request.failure and never reaches the caller; only a failure
            // to queue the task reaches the outer catch.
            if (request.isAsync()) {
                enqueue("reboot.start.task", factory -> {
                    try {
                        rebootOperation.run();
                        request.success();
                    } catch (Throwable throwable) {
                        request.failure(throwable);
                    }
                });
            } else {
                rebootOperation.run();
            }
        } catch (Throwable cause) {
            throw new RebootServiceException(cause);
        }
    }

    public RebootStateHolder getRebootState() {
        return rebootOperation.getRebootState();
    }

    private void enqueue(String taskNameKey, TaskClosure closure) {
        // The task name is localized from the key, and the task runs under account info created on
        // the thread that calls doReboot.
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

}
