/*
 * Functional interface, so queued work is written as a lambda that takes the bean factory and may
 * throw any Exception.
 */
package com.company.product.services.util.task.model;

import org.springframework.beans.factory.BeanFactory;

/**
 * Work queued on the task executor. It gets the bean factory, so it can look services up when it
 * runs rather than when it is built.
 */
@FunctionalInterface
public interface TaskClosure {

    void execute(BeanFactory factory) throws Exception;
}
