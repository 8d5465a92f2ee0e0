/*
 * Keeps one CallMetadata per thread, readable anywhere on that thread without being passed along.
 */
package com.company.product.direct.server.controller;

/**
 * Holds the metadata of the remoting call the current thread is serving.
 */
public class CallContext {

    private static final ThreadLocal<CallMetadata> CALL_METADATA = new ThreadLocal<>();

    /**
     * Null outside a remoting call.
     */
    public static CallMetadata getCallMetadata() {
        return CALL_METADATA.get();
    }

    /**
     * Null clears the metadata of the current thread.
     */
    public static void setCallMetadata(CallMetadata callMetadata) {
        if (callMetadata == null) {
            // Calling remove drops the thread's entry rather than storing null, so a pooled thread
            // keeps no reference to a finished call.
            CALL_METADATA.remove();
        } else {
            CALL_METADATA.set(callMetadata);
        }
    }
}
