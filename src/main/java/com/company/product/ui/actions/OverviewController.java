/*
 * Serves GET /overview by passing the locale, the response and the overviewView name to the
 * inherited handleGetIndex. This class adds no checks of its own.
 */
package com.company.product.ui.actions;

import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/overview")
public class OverviewController extends AbstractController {

    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView getIndex(Locale locale, HttpServletResponse response) {
        return handleGetIndex(locale, "overviewView", response);
    }

}
