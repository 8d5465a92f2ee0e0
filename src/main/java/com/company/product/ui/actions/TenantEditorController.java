package com.company.product.ui.actions;

import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/tenantEditor")
public class TenantEditorController extends AbstractController {

    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView getIndex(Locale locale, HttpServletResponse response) {
        // Delegates to the inherited handleGetIndex. This method adds no headers or access checks
        // of its own.
        return handleGetIndex(locale, "tenantEditorView", response);
    }
}
