/*
 * Keeps the system property keys of the transporter process in one enum, with each constant
 * carrying its dotted key string.
 */
package com.company.product.api.transporter;

/**
 * Names of the system properties the transporter's Java process reads from its command line.
 */
public class CommandLineArgumentNames {

    public enum ARGUMENT_NAME {
        /**
         * getValue returns the dotted key itself. Changing a string changes which property the
         * process looks for, so it must match the -Dkey=value arguments given on the command line.
         */
        JOB_HANDLER_MAX_THREAD_NUMBER("transporter.job.handler.max.thread.number"),
        SERVICE_HANDLER_MAX_THREAD_NUMBER("transporter.service.handler.max.thread.number"),
        SESSION_FACTORY_THREAD_POOL_SIZE("transporter.session.factory.thread.pool.size"),
        JVM_IDLE_TIMEOUT("transporter.jvm.idle.timeout");

        private final String value;

        ARGUMENT_NAME(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
