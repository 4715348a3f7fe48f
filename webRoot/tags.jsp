<%@ taglib uri="/WEB-INF/belvenix.tld" prefix="isomorphic" %>
<!DOCTYPE html>
<html>
<head>
<title>belvenix tags</title>
<isomorphic:loadISC skin="Enterprise"/>
<isomorphic:loadAssembly url="/assembled/greeting.js"/>
</head>
<body>
<script>
<isomorphic:loadDS ID="contacts,supplyCategory"/>
<isomorphic:loadApp ID="supplies"/>
<isomorphic:loadDMIStubs ID="isc_builtin"/>
<isomorphic:jsString var="motto">Don't "panic"</isomorphic:jsString>
</script>
</body>
</html>
