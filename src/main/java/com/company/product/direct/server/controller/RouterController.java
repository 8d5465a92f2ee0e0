/*
 * Maps two HTTP endpoints onto the inherited route and api methods and adds no logic of its own,
 * so request handling lives in the base class.
 */
package com.company.product.direct.server.controller;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * The router on POST /c/router and its API descriptor on GET /c/api.
 */
@Controller
public class RouterController extends AbstractExtDirectRouterController {

    /**
     * Only POST is mapped to the router, so a GET on this path does not reach route here.
     */
    @RequestMapping(value = "/router", method = RequestMethod.POST)
    public void router(HttpServletRequest request, HttpServletResponse response) throws IOException {
        route(request, response);
    }

    @RequestMapping(value = "/api", method = RequestMethod.GET)
    public void getApi(HttpServletRequest request, HttpServletResponse response) throws IOException {
        api(request, response);
    }
}
