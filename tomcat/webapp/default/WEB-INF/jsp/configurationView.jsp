<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="viewTitle" value="Configuration"/>
<%@ include file="/WEB-INF/jsp/include/page.jspf" %>
