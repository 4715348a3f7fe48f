/*
 * Exercises login, logout, the limit on attempts and per-user-type permissions through the test
 * server, with each new TestServer acting as a separate session. addUsers stores three users
 * before any test runs: ann as manager, bob as clerk, and a developer with no user type. loggedIn
 * posts credentials to the login page and expects a redirect. The permission tests then send
 * transactions as different users and compare status codes and messages.
 */
package com.belvenix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.belvenix.embedded_tomcat.TestServer.op;

import com.belvenix.embedded_tomcat.TestServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

// AuthenticationFilter, DevModeAuthFilter and the user types of supplies.app.xml, with the tests' own users
public class AuthenticationTest {

    private static final String LOGIN = "/isomorphic/login/login.html";

    @BeforeClass
    public static void addUsers() throws Exception {
        // These records go into the server's own users data source, which clients cannot add to,
        // so they are added on the server side.
        TestServer.addRecords("users", Map.of("username", "ann", "password", "secret", "userType", "manager"),
                              Map.of("username", "bob", "password", "pw", "userType", "clerk"),
                              Map.of("username", "developer", "password", "dev"));
    }

    private static TestServer loggedIn(String username, String password) throws Exception {
        TestServer client = new TestServer();
        // A successful login answers 302, so a wrong password stops the test here.
        assertEquals(302, client.request(LOGIN, "username=" + username + "&password=" + password).status);
        return client;
    }

    @Test
    public void loginReachesThePageFirstAskedFor() throws Exception {
        TestServer client = new TestServer();
        // the rules file makes the login pages public; the success marker needs a login
        assertEquals(200, client.request("/isomorphic/login/logout.html", null).status);
        assertEquals(302, client.request("/isomorphic/login/loginSuccessMarker.html", null).status);
        // Without a login, the private page redirects to the login page, and the session keeps the
        // page it first asked for.
        TestServer.Response asked = client.request("/private/index.html", null);
        assertEquals(302, asked.status);
        assertTrue(asked.header("Location").endsWith(LOGIN));

        TestServer.Response login = client.request(LOGIN, "username=ann&password=secret");
        // After login, the redirect goes back to the page first asked for, not to a fixed start
        // page.
        assertTrue(login.header("Location").endsWith("/private/index.html"));
        assertTrue(client.request("/private/index.html", null).body.contains("Only users who logged in see this page."));
        assertEquals(200, client.request("/isomorphic/login/loginSuccessMarker.html", null).status);

        // Logging out ends the login, so the private page redirects again.
        client.request("/isomorphic/login/logout.html", null);
        assertEquals(302, client.request("/private/index.html", null).status);
    }

    @Test
    public void wrongPasswordIsRefusedUntilMaxTries() throws Exception {
        TestServer client = new TestServer();
        client.request("/private/index.html", null);
        // The first two wrong tries answer 200 with the login page again; the third reaches the
        // limit of three and redirects.
        for (int i = 0; i < 2; i++) assertEquals(200, client.request(LOGIN, "username=ann&password=wrong").status);
        TestServer.Response third = client.request(LOGIN, "username=ann&password=wrong");
        assertTrue(third.header("Location").endsWith("/isomorphic/login/maxLoginAttemptsExceeded.html"));
        // no more tries for this session, even with the right password
        assertTrue(client.request(LOGIN, "username=ann&password=secret").header("Location").endsWith("maxLoginAttemptsExceeded.html"));
        assertEquals(302, client.request("/private/index.html", null).status);
    }

    // supplies.app.xml: addCategory is a manager's operation, listCategories everyone's
    @Test
    public void operationLimitedToAUserType() throws Exception {
        String add = "[{appID:'supplies', operation:'addCategory', values:{categoryName:'Desks', parentID:'root'}}]";
        // Status 0 means success; numbers come back as Long.
        assertEquals(0L, loggedIn("ann", "secret").transaction(add).get(0).get("status"));
        // A clerk and an anonymous client are both refused addCategory, yet both may list
        // categories, including the row ann added.
        for (TestServer client : Arrays.asList(loggedIn("bob", "pw"), new TestServer())) {
            Map refused = client.transaction(add.replace("Desks", "Chairs")).get(0);
            assertEquals(-1L, refused.get("status"));
            assertEquals("Operation 'addCategory' is not allowed for the user types [*]", refused.get("data"));
            List<Map> listed = (List<Map>)client.transaction("[{appID:'supplies', operation:'listCategories'}]").get(0).get("data");
            assertTrue(listed.stream().anyMatch(row -> "Desks".equals(row.get("categoryName"))));
        }
    }

    // getDatabaseProductNameAndVersion is not among the tests' enabledBuiltinMethods
    @Test
    public void devModeUserMayCallEveryBuiltinRPC() throws Exception {
        // A builtin RPC call whose arguments are the database name and a null.
        String call = "[{is_ISC_RPC_DMI:true, appID:'isc_builtin', className:'builtin', methodName:'getDatabaseProductNameAndVersion', arguments:['sql', null]}]";
        Map allowed = loggedIn("developer", "dev").transaction(call).get(0);
        assertEquals(0L, allowed.get("status"));
        assertEquals("HSQL Database Engine", ((Map)allowed.get("data")).get("productName"));
        // ann is logged in but is not the dev-mode user, so the builtin that is not enabled is
        // refused.
        Map denied = loggedIn("ann", "secret").transaction(call).get(0);
        assertEquals(-1L, denied.get("status"));
        assertTrue(((String)denied.get("data")).contains("DENIED by server.properties configuration"));
    }

    // the users data source is the server's own: clients can neither read nor add users
    @Test
    public void usersAreServerSideOnly() throws Exception {
        // Both operations go in one transaction: fetch is unknown to clients, and add is refused.
        List<Map> responses = new TestServer().transaction("[" + op("users", "fetch", "criteria:{}") + ","
                                                           + op("users", "add", "values:{username:'eve', password:'x'}") + "]");
        assertEquals("attempt to call unknown operationType: fetch", responses.get(0).get("data"));
        assertEquals(-1L, responses.get(1).get("status"));
    }

    @Test
    public void userFieldRequirements() throws Exception {
        DefaultUserTypeAuthorizer authorizer = new DefaultUserTypeAuthorizer();
        // A requirement is a map with a type of "userField"; its field is looked up in the user's
        // map and compared with its value.
        List manager = Collections.singletonList(Map.of("type", "userField", "field", "userType", "value", "manager"));
        assertTrue(authorizer.authorize(null, Map.of("userType", "manager"), manager));
        assertFalse(authorizer.authorize(null, Map.of("userType", "clerk"), manager));
        // A user given as a plain string does not meet a userField requirement.
        assertFalse(authorizer.authorize(null, "ann", manager));
        // With no requirements, any user, even null, is authorized.
        assertTrue(authorizer.authorize(null, null, null));
        try {
            // A requirement without a "type" throws instead of being skipped.
            authorizer.authorize(null, null, Collections.singletonList(Map.of("field", "userType")));
            fail("a requirement without a type");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("authType undefined"));
        }
    }
}
