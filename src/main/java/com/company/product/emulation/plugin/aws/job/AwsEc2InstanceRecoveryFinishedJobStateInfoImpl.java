/*
 * Holds the final state, message and recovered instance id of an EC2 instance recovery, all stored
 * as given in the constructor and exposed through getters only.
 */
package com.company.product.emulation.plugin.aws.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.aws.job.recovery.instance.AwsEc2InstanceRecoveryFinishedJobStateInfo;

public class AwsEc2InstanceRecoveryFinishedJobStateInfoImpl implements AwsEc2InstanceRecoveryFinishedJobStateInfo {

    private Job.JobState state;

    private String stateMessage;

    private String recoveredInstanceId;

    public AwsEc2InstanceRecoveryFinishedJobStateInfoImpl(Job.JobState state, String stateMessage, String recoveredInstanceId){
        this.state = state;
        this.stateMessage = stateMessage;
        this.recoveredInstanceId = recoveredInstanceId;
    }

    @Override
    public Job.JobState getState() {
        return state;
    }

    public String getStateMessage() {
        return stateMessage;
    }

    @Override
    public String getRecoveredInstanceId() {
        return recoveredInstanceId;
    }
}
