/*
 * Checks that the facade's antivirus test sends the credential of an existing transporter's
 * discovery item. Request attributes are a proxy that gives only a session id. The resolver's list
 * lookup finds nothing, and the transporter host service returns one host for any address. That
 * host leads through its deployment info and machine to a discovery item whose credential is a
 * private key. The scan server stub captures the request it receives, so the test can check that
 * the empty credential from the caller was replaced with the key credential's type and key.
 */
package com.company.product.services.scanserver.facade;

import static org.junit.Assert.assertEquals;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.CreateAgentRequest;
import com.company.product.api.services.scanserver.dto.TestAntivirusAvailableRequestDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.scanserver.core.ScanServerService;
import com.company.product.services.scanserver.core.call.TestAntivirusAvailableRequest;
import com.company.product.services.scanserver.core.call.TestAntivirusAvailableResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public class ScanServerFacadeTest {

    @After
    public void tearDown() {
        // Clears the proxy from the thread, so later tests on this thread do not see it.
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    public void existingTransporterLogsInWithTheKeyOfItsDiscoveryCredential() throws Exception {
        // Only getSessionId gets an answer, "session"; every other call returns null.
        RequestContextHolder.setRequestAttributes((RequestAttributes) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RequestAttributes.class}, (proxy, method, args) -> "getSessionId".equals(method.getName()) ? "session" : null));
        PhysicalDiscoveryItem di = new PhysicalDiscoveryItem();
        // The chain host, deployment info, machine, discovery item is the one the facade must
        // follow to reach di.
        TransporterHost th = new TransporterHost().setPhysicalDeploymentInfo(
                new PhysicalDeploymentInfo().setPhysicalMachine(new PhysicalMachine().setDiscoveryItem(di)));
        Credential keyCredential = new Credential().setType(CommonConstants.CREDENTIAL_TYPE.PRIVATE_KEY).setUsername("root")
                .setPrivateKey("KEY");
        // A one-element array serves as a holder that the anonymous service below can fill.
        TestAntivirusAvailableRequest[] sent = new TestAntivirusAvailableRequest[1];

        ScanServerFacade facade = new ScanServerFacade(new GenericResolver() {
            @Override
            public <T> ListResult<T> getList(Class<T> clazz, Filter filter) {
                // Every list lookup returns an empty result with a total of 0.
                return new ListResult<>(0, Collections.emptyList());
            }

            @Override
            public <T extends S, S> T reattach(S entity) {
                // Returns the argument unchanged under an unchecked cast.
                return (T) entity;
            }
        }, new ScanServerService() {
            @Override
            public TestAntivirusAvailableResponse testAntivirusAvailable(TestAntivirusAvailableRequest request) {
                sent[0] = request;
                return new TestAntivirusAvailableResponse().setSuccess(true);
            }
        }, null, new PhysicalDiscoveryItemService() {
            @Override
            public Credential getCredentials(PhysicalDiscoveryItem item) {
                // Compares by identity, so the key credential is returned only for the very item
                // linked to th.
                return item == di ? keyCredential : null;
            }
        }, new PhysicalTransporterHostService() {
            @Override
            public TransporterHost getPhysicalTransporterByHost(String host) {
                // Returns th for any host string, including the address in the request.
                return th;
            }
        }, null);

        facade.testAntivirusAvailable(new TestAntivirusAvailableRequestDto().setScanServerName("scan")
                .setCreateAgentRequest(new CreateAgentRequest().setIpAddress("10.1.1.5").setCredential(new CredentialDto())));

        // sent[0] is still null if the scan server service was never called, and this line then
        // throws NullPointerException.
        CredentialDto credential = sent[0].getCreateAgentRequest().getCredential();
        assertEquals(ApiConstants.CREDENTIAL_TYPE.PRIVATE_KEY, credential.getType());
        assertEquals("KEY", credential.getPrivateKey());
    }
}
