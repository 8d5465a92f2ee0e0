/*
 * Stand-in for the maker's controller library, the production plugin implementation that commands
 * other machines. It is not rebuilt here: only the members this project calls, so that the
 * production factory and its users compile and run; what needs the library's remote work is
 * refused.
 */
package com.nakivo.nbr.controller.execution;

/**
 * Thrown when an action ends because the user stopped it.
 */
public class StoppedActionException extends ActionException {

    public StoppedActionException() {
        super(FailureReason.STOPPED.getMessage());
    }
}
