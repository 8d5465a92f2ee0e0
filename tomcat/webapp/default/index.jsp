<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%-- The root of the application leads to its entry point, which asks for a login first. --%>
<% response.sendRedirect(request.getContextPath() + com.company.product.services.multitenancy.core.web.HttpEndpointInfo.create("0").getEntryPoint()); %>
