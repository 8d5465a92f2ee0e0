/*
 * Checks through reflection that the private static collectEc2Entities of DiscoveryUtils throws
 * AwsDiscoveryServiceException when an EC2 client answers describeKeyPairs but fails every other
 * call with a 503. The EC2 client and the Alerter are both dynamic proxies, so the test needs no
 * network or AWS account.
 */
package com.company.product.hypervisors.aws.discovery.core.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeKeyPairsResult;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.joda.time.DateTime;
import org.junit.Test;

/**
 * A region whose key pair probe answers, and whose next listing then fails for a while.
 */
public class DiscoveryUtilsTest {

    @Test
    public void aRegionReadOnlyInPartIsNotPassedOnAsRead() throws Exception {
        // Every method except describeKeyPairs throws an AmazonServiceException with status 503,
        // so only the key pair probe succeeds.
        AmazonEC2 ec2 = (AmazonEC2) Proxy.newProxyInstance(AmazonEC2.class.getClassLoader(), new Class[]{AmazonEC2.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("describeKeyPairs")) {
                        return new DescribeKeyPairsResult();
                    }
                    AmazonServiceException unavailable = new AmazonServiceException("Service Unavailable");
                    unavailable.setStatusCode(503);
                    throw unavailable;
                });
        // Answers null to every call, so any alert raised during collection is dropped.
        Alerter quiet = (Alerter) Proxy.newProxyInstance(Alerter.class.getClassLoader(), new Class[]{Alerter.class},
                (proxy, method, args) -> null);
        // Looked up by its exact parameter types; a change in that signature makes
        // getDeclaredMethod throw NoSuchMethodException before any assertion is reached.
        Method collectEc2Entities = DiscoveryUtils.class.getDeclaredMethod("collectEc2Entities", AwsDiscoveryContext.class,
                AmazonEC2.class, Region.class, DateTime.class, Integer.class, TaskExecutorService.class, Alerter.class);
        collectEc2Entities.setAccessible(true);

        try {
            // The receiver is null because the method is static; the task executor is null and 1
            // fills the Integer parameter.
            collectEc2Entities.invoke(null, AwsDiscoveryContext.newEmpty(), ec2, new Region().setUuid("eu-west-1"),
                    DatetimeUtils.getCurrentDatetime(), 1, null, quiet);
            // Reached only if collection returns normally, i.e. the region that failed in part was
            // treated as read.
            fail("the region's zones, networks, instances and images were not read");
        } catch (InvocationTargetException e) {
            // Method.invoke wraps whatever the method throws, so the real exception is the cause.
            assertTrue(e.getCause() instanceof AwsDiscoveryServiceException);
        }
    }
}
