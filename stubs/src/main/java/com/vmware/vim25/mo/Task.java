/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;

/**
 * A task of the server. The stand-in runs each task to its end when it is started, so the info holds
 * the final state.
 */
public class Task extends ManagedObject {

    public Task(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /**
     * Records a finished task: successful when no error message is given.
     */
    static Task finished(ManagedObject target, String error) {
        Inventory inventory = target.inventory();
        ManagedObjectReference mor = inventory.add("Task", null, null);
        TaskInfo info = new TaskInfo();
        info.setKey(mor.getValue());
        if (error == null) {
            info.setState(TaskInfoState.SUCCESS);
        } else {
            LocalizedMethodFault fault = new LocalizedMethodFault();
            fault.setLocalizedMessage(error);
            info.setState(TaskInfoState.ERROR);
            info.setError(fault);
        }
        inventory.set(mor, "info", info);
        return new Task(target.getServerConnection(), mor);
    }

    public TaskInfo getTaskInfo() {
        return (TaskInfo) getCurrentProperty("info");
    }

    /**
     * Gives "success" or "error", as the task ended.
     */
    public String waitForTask() throws InterruptedException {
        // Returns at once because the task has already finished; the vSphere client instead polls
        // the task until it reaches success or error.
        TaskInfo info = getTaskInfo();
        return info == null ? TaskInfoState.ERROR.value() : info.getState().value();
    }
}
