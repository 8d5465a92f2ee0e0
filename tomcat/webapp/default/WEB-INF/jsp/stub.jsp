<%@ page contentType="application/json;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%-- The JSON text of an open API answer, as the model value "response". --%>
${response}
