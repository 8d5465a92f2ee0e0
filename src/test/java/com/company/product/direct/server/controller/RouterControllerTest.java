/*
 * Runs RouterController inside a small Spring context with mock servlet requests, so parsing,
 * signature checking and dispatch are tested without a server. setUp builds a fresh context for
 * each test, post sends one JSON body and parses the reply, and call builds a request whose sid
 * matches its action, method and tid.
 */
package com.company.product.direct.server.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.company.product.direct.server.rpc.RemotingSupportService;
import com.company.product.services.util.expert.api.facade.ExpertApiFacade;
import com.company.product.services.util.logging.Alerter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class RouterControllerTest {

    private AnnotationConfigApplicationContext context;
    private RouterController router;

    @Before
    public void setUp() {
        context = new AnnotationConfigApplicationContext();
        // The Alerter bean is a proxy that answers hashCode with 0, equals by identity and every
        // other method with null, enough for the context to hold it under the name
        // AlerterWebRequest.
        context.registerBean("AlerterWebRequest", Alerter.class,
                () -> (Alerter) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Alerter.class},
                        (proxy, method, args) -> "hashCode".equals(method.getName()) ? 0 : "equals".equals(method.getName()) ? proxy == args[0] : null));
        // All beans are registered first and the context refreshed once, after which getBean
        // returns the wired controller.
        context.register(RemotingSupportService.class, ExpertApiFacade.class, RouterController.class);
        context.refresh();
        router = context.getBean(RouterController.class);
    }

    @After
    public void tearDown() {
        context.close();
    }

    @Test
    public void dispatchesACallToTheFacadeOfItsAction() throws Exception {
        // A single call object gets a single object back, carrying the same tid.
        JsonObject answer = post(call("ExpertApiManagement", "getServiceInfo", 1, "[\"expertapimanagement\"]")).getAsJsonObject();

        assertEquals("rpc", answer.get("type").getAsString());
        assertEquals(1, answer.get("tid").getAsInt());
        String result = answer.get("result").toString();
        assertTrue(result, result.contains("\"ExpertApiManagement\""));
        assertTrue(result, result.contains("\"getServiceInfo\""));
    }

    @Test
    public void answersEveryCallOfABatchAndRejectsBadCalls() throws Exception {
        // The sid is computed for tid 2 and the tid then changed to 5, so the signature no longer
        // matches; the answer still reports tid 5.
        String badSignature = call("ExpertApiManagement", "getServiceInfo", 2, "[\"ExpertApiManagement\"]").replace("\"tid\":2", "\"tid\":5");
        // A JSON array is answered with an array of the same length and order, one failed call not
        // stopping the others.
        JsonArray answers = post("[" + call("ExpertApiManagement", "getServiceInfo", 1, "[\"ExpertApiManagement\"]") + ","
                + badSignature + ","
                + call("ExpertApiManagement", "getMetadata", 3, "[]") + "]").getAsJsonArray();

        assertEquals(3, answers.size());
        assertEquals("rpc", answers.get(0).getAsJsonObject().get("type").getAsString());
        assertEquals("exception", answers.get(1).getAsJsonObject().get("type").getAsString());
        assertEquals(5, answers.get(1).getAsJsonObject().get("tid").getAsInt());
        // getMetadata carries a matching signature, yet an exception answer is expected for it
        // too.
        assertEquals("exception", answers.get(2).getAsJsonObject().get("type").getAsString());
    }

    private JsonElement post(String body) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/c/router");
        request.setContentType("application/json");
        request.setContent(body.getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        router.router(request, response);
        // The reply body is read as UTF-8 and returned as a tree, an object or an array as the
        // request was.
        return JsonParser.parseString(response.getContentAsString(StandardCharsets.UTF_8));
    }

    private static String call(String action, String method, int tid, String data) {
        // Same format and sid rule as RunningServer.call but with the tid given, e.g.
        // getServiceInfo with tid 1 hashes ExpertApiManagementgetServiceInfo1.
        return "{\"action\":\"" + action + "\",\"method\":\"" + method + "\",\"data\":" + data + ",\"type\":\"rpc\",\"tid\":" + tid
                + ",\"sid\":\"" + DigestUtils.md5Hex(action + method + tid).toUpperCase() + "\"}";
    }
}
