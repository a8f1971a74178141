<%@ include file="list.jsp" %>
