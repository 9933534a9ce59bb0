<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.daldalia.cas.*,com.daldalia.commons.util.Coder" %>
<% CASClient cas = CASClient.getInstance(); Ticket user = cas.getUser(request); %>
<html><body>
<p>isLogin: <%= cas.isLogin(request) %></p>
<% if (user != null) { %><p>email: <%= Coder.encodeXML(user.getEmail()) %>, contact: <%= Coder.encodeXML(user.getContact()) %></p><% } %>
<p><a href="/logout">logout</a></p>
</body></html>
