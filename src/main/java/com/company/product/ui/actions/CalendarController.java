/*
 * Maps GET /calendar to the shared tenant page path. It renders calendarView with headers, an
 * access check and the licensing snapshot, or the second-factor login step when that is pending.
 */
package com.company.product.ui.actions;

import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Serves the activities calendar page.
 */
@Controller
@RequestMapping(value = "/calendar")
public class CalendarController extends AbstractController {

    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView getIndex(Locale locale, HttpServletResponse response) {
        return handleGetIndex(locale, "calendarView", response);
    }
}
