/*
 * Starts a fresh BackEndStub on a free port before each test and stops it after, so accounts,
 * tokens and profiles never carry over between tests. signIn replaces the JVM-wide default
 * Authenticator and builds a client. BaseClient reads that default whenever it signs in, so a
 * client must make its first call before the next signIn. A non-retaining client uses whichever
 * default is current at each call.
 */
package org.veldavio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.veldavio.client.exceptions.AuthorizationException;
import org.veldavio.client.exceptions.ForbiddenException;
import org.veldavio.client.exceptions.GSClientException;
import org.veldavio.client.exceptions.InternalServerException;
import org.veldavio.client.exceptions.NotFoundException;
import org.veldavio.identity.model.UserProfile;
import org.veldavio.stub.BackEndStub;

/**
 * Each job of UserManagerClientImpl against the back end stand-in, new for each test.
 */
public class UserManagerClientImplTest {
    private HttpServer server;

    private URL serviceUrl;

    @Before
    public void startBackEnd() throws Exception {
        // Port 0 lets the system pick a free port. The accounts file path is relative to the
        // working directory, so the tests must run from the directory that holds stubs.
        server = BackEndStub.start(0, "stubs/accounts.txt");
        // The trailing slash matters, because the sign-in URL and the client's paths resolve
        // against this URL.
        serviceUrl = new URL("http://localhost:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopBackEnd() {
        server.stop(0);
    }

    /** A client that signs in as the user, as a caller sets it up. */
    private UserManagerClient signIn(final String username, final String password,
            boolean retainCredentials) throws Exception {
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password.toCharArray());
            }
        });
        // Building the client does not sign in, as refusedSignIn shows: the wrong password fails
        // only at the first call.
        return new UserManagerClientImpl(serviceUrl, new URL(serviceUrl, "signin"),
                retainCredentials, false);
    }

    /**
     * Both helpers make retaining clients, which sign in once, at their first call, with the
     * Authenticator set at that point.
     */
    private UserManagerClient alice() throws Exception {
        return signIn("alice", "alice-secret", true);
    }

    private UserManagerClient admin() throws Exception {
        return signIn("admin", "admin-secret", true);
    }

    /**
     * Plants a profile like those the list calls use, with dataCategory fixed, so a test can add
     * duplicates or values that aren't lists.
     */
    private static UserProfile profile(String value, String module, String identifier) {
        UserProfile profile = new UserProfile();
        profile.setUsername("alice");
        profile.setValue(value);
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("module", module);
        attrs.put("dataCategory", "colours");
        attrs.put("dataIdentifier", identifier);
        profile.setOptionalAttributes(attrs);
        return profile;
    }

    /** Fails unless the call throws a GSClientException itself, not one of its subclasses. */
    private static void assertRejected(ThrowingRunnable call) {
        // assertThrows also passes for a subclass, so comparing the class tells the base exception
        // apart from one mapped from a status such as 404.
        assertEquals(GSClientException.class,
                assertThrows(GSClientException.class, call).getClass());
    }

    @Test
    public void getAllUsernames() throws Exception {
        // The expected list relies on the stub answering in its stored order and on the client
        // returning a List, since a List equals only another List.
        assertEquals(Arrays.asList("admin", "alice", "bob"), admin().getAllUsernames());
    }

    @Test
    public void getUser() throws Exception {
        User user = alice().getUser("alice");
        assertEquals("alice@example.org", user.getEmail());
        assertEquals(Collections.singletonList("user"), user.getRoles());
        assertEquals("alice", user.getUsernameLowercase());
        // The stub sets the expiry an hour after sign-in and the registration date when it reads
        // the accounts, so after holds.
        assertTrue(user.getTokenExpiration().after(user.getRegistrationDate()));
        // A '$' in the name is sent as it is, not read as a regex group reference.
        assertThrows(NotFoundException.class, () -> admin().getUser("o$car"));
    }

    @Test
    public void updateUserPassword() throws Exception {
        // The first client keeps no token and makes this its only call. The second signs in with
        // the new password, and version 1 is the stub's count of updates to the account.
        signIn("alice", "alice-secret", false).updateUserPassword("alice", "new-secret");
        assertEquals(1, signIn("alice", "new-secret", false).getUser("alice").getVersion());
    }

    @Test
    public void updateUserEmail() throws Exception {
        UserManagerClient alice = alice();
        alice.updateUserEmail("alice", "alice@example.com");
        // The same retaining client reads the record back, so one token covers both calls.
        assertEquals("alice@example.com", alice.getUser("alice").getEmail());
    }

    @Test
    public void resetUserPassword() throws Exception {
        // The stub only prints the new password, so the old one is refused at the next sign-in,
        // which surfaces as AuthorizationException on the first call.
        admin().resetUserPassword("alice");
        assertThrows(AuthorizationException.class, () -> alice().getUser("alice"));
    }

    @Test
    public void deleteUser() throws Exception {
        UserManagerClient admin = admin();
        // The stub also drops the deleted user's profiles.
        admin.deleteUser("bob");
        assertEquals(Arrays.asList("admin", "alice"), admin.getAllUsernames());
    }

    @Test
    public void getRemainingTokenTime() throws Exception {
        long remaining = alice().getRemainingTokenTime();
        // The stub's token lifetime is one hour, 3600000 ms, so a fresh token's remaining time
        // lies within that range.
        assertTrue(remaining > 0 && remaining <= 3600000);
    }

    @Test
    public void getRemainingTokenTimeOfToken() throws Exception {
        UserManagerClient alice = alice();
        // The record's token is this client's own, passed here by value; an unknown token is a
        // 404, so it gives NotFoundException.
        assertTrue(alice.getRemainingTokenTime(alice.getUser("alice").getToken()) > 0);
        assertThrows(NotFoundException.class, () -> alice.getRemainingTokenTime("unknown"));
    }

    @Test
    public void getTokenUsername() throws Exception {
        UserManagerClient alice = alice();
        assertEquals("alice", alice.getTokenUsername(alice.getUser("alice").getToken()));
    }

    @Test
    public void findProfiles() throws Exception {
        UserManagerClient alice = alice();
        // Two profiles differing only in module: a null attribute map returns both, and a
        // one-entry map returns only the matching one.
        alice.createProfile(profile("[]", "paint", "a"));
        alice.createProfile(profile("[]", "garden", "a"));
        assertEquals(2, alice.findProfiles("alice", null).size());
        UserProfile found = alice.findProfiles("alice",
                Collections.singletonMap("module", "garden")).iterator().next();
        assertEquals("garden", found.getOptionalAttributes().get("module"));
    }

    @Test
    public void createProfileAndFindProfile() throws Exception {
        UserManagerClient alice = alice();
        // The returned id is the uuid the stub assigned, which findProfile reads back.
        String id = alice.createProfile(profile("[\"red\"]", "paint", "a"));
        UserProfile found = alice.findProfile("alice", id);
        assertEquals(id, found.getUuid());
        assertEquals("[\"red\"]", found.getValue());
        assertEquals("paint", found.getOptionalAttributes().get("module"));
    }

    @Test
    public void updateProfile() throws Exception {
        UserManagerClient alice = alice();
        // The profile is fetched rather than reused, since only a profile read from JSON carries
        // the uuid that updateProfile names it by.
        UserProfile found = alice.findProfile("alice",
                alice.createProfile(profile("[]", "paint", "a")));
        found.setValue("[\"blue\"]");
        alice.updateProfile(found);
        assertEquals("[\"blue\"]", alice.findProfile("alice", found.getUuid()).getValue());
    }

    @Test
    public void deleteProfile() throws Exception {
        UserManagerClient alice = alice();
        String id = alice.createProfile(profile("[]", "paint", "a"));
        // The deleted id then answers 404, which maps to NotFoundException.
        alice.deleteProfile("alice", id);
        assertThrows(NotFoundException.class, () -> alice.findProfile("alice", id));
    }

    @Test
    public void saveListToProfilesTwiceUpdatesOneProfile() throws Exception {
        UserManagerClient alice = alice();
        alice.saveListToProfiles("alice", "paint", "colours", "a", Arrays.asList("red"));
        // The second save for the same module, category and identifier replaces the list in place,
        // so one profile remains.
        alice.saveListToProfiles("alice", "paint", "colours", "a", Arrays.asList("blue", "green"));
        assertEquals(1, alice.findProfiles("alice", null).size());
        assertEquals(Arrays.asList("blue", "green"),
                alice.fetchListFromProfiles("alice", "paint", "colours", "a"));
    }

    @Test
    public void fetchListsOfCategory() throws Exception {
        UserManagerClient alice = alice();
        alice.saveListToProfiles("alice", "paint", "colours", "a", Arrays.asList("red"));
        // Saving with a null identifier is accepted, and the list then appears under the
        // empty-string key.
        alice.saveListToProfiles("alice", "paint", "colours", null, Arrays.asList("blue"));
        // A planted profile with a null value still counts, mapping to a null list.
        alice.createProfile(profile(null, "paint", "c"));
        Map<String, List<String>> lists = alice.fetchListFromProfiles("alice", "paint", "colours");
        assertEquals(3, lists.size());
        assertEquals(Arrays.asList("red"), lists.get("a"));
        assertEquals(Arrays.asList("blue"), lists.get(""));
        assertNull(lists.get("c"));
    }

    @Test
    public void deleteListFromProfiles() throws Exception {
        UserManagerClient alice = alice();
        alice.saveListToProfiles("alice", "paint", "colours", "a", Arrays.asList("red"));
        alice.saveListToProfiles("alice", "paint", "colours", "b", Arrays.asList("blue"));
        // Only identifier a goes; identifier b of the same module and category stays.
        alice.deleteListFromProfiles("alice", "paint", "colours", "a");
        assertEquals(Collections.singleton("b"),
                alice.fetchListFromProfiles("alice", "paint", "colours").keySet());
    }

    @Test
    public void refusedSignIn() throws Exception {
        // With the wrong password every sign-in attempt gets 401, so the first call throws
        // AuthorizationException.
        UserManagerClient client = signIn("alice", "wrong", true);
        assertThrows(AuthorizationException.class, () -> client.getAllUsernames());
    }

    @Test
    public void anotherUsersRecordIsForbidden() throws Exception {
        // A user without the admin role gets 403 for another user's record.
        UserManagerClient bob = signIn("bob", "bob-secret", true);
        assertThrows(ForbiddenException.class, () -> bob.getUser("alice"));
    }

    @Test
    public void missingListAttributesAreRejected() throws Exception {
        UserManagerClient alice = alice();
        List<String> list = Arrays.asList("red");
        assertRejected(() -> alice.saveListToProfiles("alice", null, "colours", "a", list));
        assertRejected(() -> alice.saveListToProfiles("alice", "paint", "", "a", list));
        // Fetching by a null identifier fails, even though saving with one succeeds.
        assertRejected(() -> alice.fetchListFromProfiles("alice", "paint", "colours", null));
        assertRejected(() -> alice.fetchListFromProfiles("alice", "paint", "colours", ""));
    }

    @Test
    public void moreThanOneMatchingProfileIsRejected() throws Exception {
        UserManagerClient alice = alice();
        alice.createProfile(profile("[]", "paint", "a"));
        alice.createProfile(profile("[]", "paint", "a"));
        // Two matching profiles leave the save without a single target, so it fails with the base
        // exception.
        assertRejected(() -> alice.saveListToProfiles("alice", "paint", "colours", "a",
                Arrays.asList("red")));
    }

    @Test
    public void profileValueThatIsNoListIsAServerError() throws Exception {
        UserManagerClient alice = alice();
        // A value that is not a JSON list makes the fetch fail as InternalServerException, not as
        // the base exception.
        alice.createProfile(profile("red", "paint", "a"));
        assertThrows(InternalServerException.class,
                () -> alice.fetchListFromProfiles("alice", "paint", "colours", "a"));
    }
}
