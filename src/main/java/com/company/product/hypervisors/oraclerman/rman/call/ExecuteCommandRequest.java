/*
 * Holds what an executor needs to run one command: how to run it (type), which command, the target
 * database, positional parameters and a stop listener. Subclasses fill these in their constructors
 * through the setters, each of which returns this so calls can be chained.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants.COMMAND_TYPE;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;

import java.util.List;

public class ExecuteCommandRequest {

    private COMMAND_TYPE type;
    private COMMAND command;
    private OracleRmanDatabase database;
    /**
     * Positional arguments in the order each subclass adds them; null until setParams is called.
     */
    private List<String> params;
    private StopListener stopListener;

    public ExecuteCommandRequest(OracleRmanDatabase database) {
        this.database = database;
    }

    public COMMAND_TYPE getType() {
        return type;
    }

    public COMMAND getCommand() {
        return command;
    }

    public OracleRmanDatabase getDatabase() {
        return database;
    }

    public List<String> getParams() {
        return params;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public ExecuteCommandRequest setType(COMMAND_TYPE type) {
        this.type = type;
        return this;
    }

    public ExecuteCommandRequest setCommand(COMMAND command) {
        this.command = command;
        return this;
    }

    public ExecuteCommandRequest setDatabase(OracleRmanDatabase database) {
        this.database = database;
        return this;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up in the request.
     */
    public ExecuteCommandRequest setParams(List<String> params) {
        this.params = params;
        return this;
    }

    public ExecuteCommandRequest setStopListener(StopListener stopListener) {
        this.stopListener = stopListener;
        return this;
    }

    /**
     * The stop listener is left out of the text.
     */
    @Override
    public String toString() {
        return "ExecuteCommandRequest(type=" + this.getType() + ", command=" + this.getCommand() + ", database=" + this.getDatabase() + ", params=" + this.getParams() + ")";
    }
}
