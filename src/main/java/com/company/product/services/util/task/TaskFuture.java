/*
 * Pairs a task's name with the Future returned on submission; the scheduled path checks that
 * future to skip overlapping runs.
 */
package com.company.product.services.util.task;

import java.util.concurrent.Future;

/**
 * A queued task: its name and the future that tells whether it is done and can cancel it.
 */
public class TaskFuture {
    private final String name;
    private final Future<?> future;

    public TaskFuture(String name, Future<?> future) {
        this.name = name;
        this.future = future;
    }

    public String getName() {
        return name;
    }

    public Future<?> getFuture() {
        return future;
    }
}
