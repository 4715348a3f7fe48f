<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>belvenix status</title></head>
<body><p>Server: <%= application.getServerInfo() %></p></body>
</html>
