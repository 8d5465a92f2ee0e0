/*
 * Builds alerters for Spring: each subclass supplies one logger name to createAlerter, which looks
 * up the LoggingService and EventService beans through the injected bean factory. It fetches the
 * named logger and a shared "Exception" logger, then wraps all three in an AlerterImpl. Because
 * isSingleton returns true, Spring caches the alerter returned by getObject.
 */
package com.company.product.services.util.logging.core.factories;

import com.company.product.services.event.core.EventService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.LoggingService;
import com.company.product.services.util.logging.core.AlerterImpl;

import org.slf4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.FactoryBean;

public abstract class AbstractAlerterFactory implements FactoryBean, BeanFactoryAware {

	private BeanFactory beanFactory;

	public Class getObjectType() {
		return AlerterImpl.class;
	}

	/**
	 * setBeanFactory must run before this call. Spring does that for BeanFactoryAware beans before
	 * they are used.
	 */
	public Alerter createAlerter(String logName) {

		LoggingService loggingService = getBeanFactory().getBean(LoggingService.class);
		EventService eventService = getBeanFactory().getBean(EventService.class);

		Logger logger = loggingService.getLogger(logName);
		Logger exceptionLogger = loggingService.getLogger("Exception");

		return new AlerterImpl(logger, exceptionLogger, eventService);
	}

	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;

	}

	public BeanFactory getBeanFactory() {
		return beanFactory;
	}

	public boolean isSingleton() {
		return true;
	}
}
