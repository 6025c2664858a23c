<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>eG RUM Collector</title></head>
<body>eG RUM Collector is running.</body>
</html>
