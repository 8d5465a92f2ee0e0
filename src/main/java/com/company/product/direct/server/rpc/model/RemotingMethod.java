/*
 * Copies the flags of a RemotingApiMethod annotation into plain fields at construction, so
 * per-call checks need no reflection. It also decides once whether the return type holds File
 * fields, which selects the multipart answer.
 */
package com.company.product.direct.server.rpc.model;

import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A method exposed through the router, with the flags of its {@link RemotingApiMethod}.
 */
public class RemotingMethod {
    private final String name;
    /**
     * The annotated method of the bean class.
     */
    private final Method method;
    private final boolean masterTenantAllowed;
    private final boolean tenantAllowed;
    private final boolean disableBuffering;
    /**
     * Set from the annotation's killFile flag.
     */
    private final boolean deleteFile;
    private final boolean skipResponseWrite;
    /**
     * True when the result is not a file itself but an object with file fields, which are then
     * sent as separate parts after the JSON.
     */
    private final boolean useMultipartResponse;

    public RemotingMethod(Method method) {
        // Requires the method to carry RemotingApiMethod, and createRegistry only passes such
        // methods.
        RemotingApiMethod annotation = method.getAnnotation(RemotingApiMethod.class);
        this.name = method.getName();
        this.method = method;
        this.masterTenantAllowed = annotation.isMasterTenantAllowed();
        this.tenantAllowed = annotation.isTenantAllowed();
        this.disableBuffering = annotation.disableBuffering();
        this.deleteFile = annotation.killFile();
        this.skipResponseWrite = annotation.skipResponseWrite();
        // Decided from the declared return type only. A File return gives false, a class with a
        // non-static File field in it or a superclass gives true, and void or a primitive gives
        // false.
        this.useMultipartResponse = !File.class.isAssignableFrom(method.getReturnType()) && hasFileFields(method.getReturnType());
    }

    public String getName() {
        return name;
    }

    public Method getMethod() {
        return method;
    }

    public boolean isMasterTenantAllowed() {
        return masterTenantAllowed;
    }

    public boolean isTenantAllowed() {
        return tenantAllowed;
    }

    public boolean isDisableBuffering() {
        return disableBuffering;
    }

    public boolean isDeleteFile() {
        return deleteFile;
    }

    public boolean isSkipResponseWrite() {
        return skipResponseWrite;
    }

    public boolean isUseMultipartResponse() {
        return useMultipartResponse;
    }

    public int getParameterCount() {
        return method.getParameterCount();
    }

    private static boolean hasFileFields(Class<?> type) {
        // Walks up the superclass chain and stops before Object. For an interface getSuperclass is
        // null, so only its own fields are seen.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Static fields belong to no instance and are skipped. A field whose type is a
                // File subclass also counts.
                if (!Modifier.isStatic(field.getModifiers()) && File.class.isAssignableFrom(field.getType())) {
                    return true;
                }
            }
        }
        return false;
    }
}
