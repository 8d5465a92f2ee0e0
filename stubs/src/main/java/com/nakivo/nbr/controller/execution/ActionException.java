/*
 * Stand-in for the maker's controller library, the production plugin implementation that commands
 * other machines. It is not rebuilt here: only the members this project calls, so that the
 * production factory and its users compile and run; what needs the library's remote work is
 * refused.
 */
package com.nakivo.nbr.controller.execution;

/**
 * A failed plugin action; the reason's message is what the host compares against.
 */
public class ActionException extends Exception {

    public enum FailureReason {
        STOPPED("Action was stopped");

        private final String message;

        FailureReason(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public ActionException(String message) {
        super(message);
    }
}
