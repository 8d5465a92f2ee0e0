/*
 * Hibernate session factory that forwards every call to a target factory held in a field, so the
 * target can be replaced while the program runs.
 */
package com.company.product.utils.hibernate.date;

import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryDelegatingImpl;
import org.hibernate.engine.spi.SessionFactoryImplementor;

/**
 * The session factory the services use. Every call goes to the target factory, which can be
 * switched at run time to the factory of another database.
 */
public class DynamicSessionFactory extends SessionFactoryDelegatingImpl {
    /**
     * Volatile, so a switch made on one thread is seen by every thread on its next call.
     */
    private volatile SessionFactoryImplementor targetSessionFactory;

    public DynamicSessionFactory(SessionFactory targetSessionFactory) {
        super((SessionFactoryImplementor) targetSessionFactory);
        this.targetSessionFactory = (SessionFactoryImplementor) targetSessionFactory;
    }

    public void setTargetSessionFactory(SessionFactory targetSessionFactory) {
        // The cast throws ClassCastException for a factory that is not a
        // SessionFactoryImplementor.
        this.targetSessionFactory = (SessionFactoryImplementor) targetSessionFactory;
    }

    @Override
    protected SessionFactoryImplementor delegate() {
        // The overridden delegate reads the field on each call, so calls follow the latest target
        // rather than the factory given to the superclass.
        return targetSessionFactory;
    }
}
