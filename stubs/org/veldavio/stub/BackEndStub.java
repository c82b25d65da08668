/*
 * Stand-in for the back end's user-management REST service and its sign-in service, which can't
 * be had here. For the tests and for trying the client by hand: it serves only what the client
 * calls, keeps everything in memory, reads its accounts from a file at start, and prints a reset
 * password on its console in place of the mail that the back end sends.
 */
package org.veldavio.stub;

import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.veldavio.identity.model.UserProfile;

@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class BackEndStub {
    private static final long TOKEN_LIFETIME = 60 * 60 * 1000L;

    /** One account, as read from the accounts file. */
    private static class Account {
        String username, password, email, token;

        List<String> roles;

        long registrationDate = System.currentTimeMillis(), tokenExpiration, version;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();

    private final Map<String, UserProfile> profiles = new LinkedHashMap<String, UserProfile>();

    @Context
    private HttpHeaders headers;

    /**
     * Reads the accounts file: a line an account, "username password email role,role", and
     * lines starting with # left out.
     */
    public BackEndStub(String accountsFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(accountsFile))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 4 && !line.startsWith("#")) {
                Account account = new Account();
                account.username = fields[0];
                account.password = fields[1];
                account.email = fields[2];
                account.roles = Arrays.asList(fields[3].split(","));
                accounts.put(account.username, account);
            }
        }
    }

    /**
     * Starts the stand-in on the port, 0 for a free one. The service is at the root and the
     * sign-in service at /signin.
     */
    public static HttpServer start(int port, String accountsFile) throws IOException {
        ResourceConfig config = new DefaultResourceConfig();
        config.getSingletons().add(new BackEndStub(accountsFile));
        HttpServer server = HttpServerFactory.create("http://localhost:" + port + "/", config);
        server.start();
        return server;
    }

    /** Arguments: the port and the accounts file. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        String url = "http://localhost:" + server.getAddress().getPort() + "/";
        System.out.println("Back end stand-in at " + url + ", sign-in at " + url + "signin");
    }

    /** The account whose unexpired token this is, or null. */
    private Account byToken(String token) {
        for (Account account : accounts.values()) {
            if (account.token != null && account.token.equals(token)
                    && account.tokenExpiration > System.currentTimeMillis()) {
                return account;
            }
        }
        return null;
    }

    /** The account that the request's token signs in, else 401. */
    private Account caller() {
        Account account = byToken(headers.getRequestHeaders().getFirst("X-Auth-Token"));
        if (account == null) {
            throw new WebApplicationException(401);
        }
        return account;
    }

    /** The named account, when the caller is that user or an admin: else 403, or 404. */
    private Account target(String username) {
        Account caller = caller();
        if (!caller.username.equals(username) && !caller.roles.contains("admin")) {
            throw new WebApplicationException(403);
        }
        Account account = accounts.get(username);
        if (account == null) {
            throw new WebApplicationException(404);
        }
        return account;
    }

    /** The profile with this id, when the caller may see it. */
    private UserProfile profile(String id) {
        caller();
        UserProfile profile = profiles.get(id);
        if (profile == null) {
            throw new WebApplicationException(404);
        }
        target(profile.getUsername());
        return profile;
    }

    /** HTTP Basic sign-in: the account's token, a new one where it has none or it expired. */
    @GET
    @Path("signin")
    @Produces(MediaType.TEXT_PLAIN)
    public Response signIn() {
        String authorization = headers.getRequestHeaders().getFirst("Authorization");
        Account account = null;
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6)),
                    StandardCharsets.UTF_8).split(":", 2);
            account = accounts.get(pair[0]);
            if (account != null && !(pair.length == 2 && pair[1].equals(account.password))) {
                account = null;
            }
        }
        if (account == null) {
            return Response.status(401).header("WWW-Authenticate", "Basic realm=\"back end\"")
                    .build();
        }
        if (byToken(account.token) == null) {
            account.token = UUID.randomUUID().toString();
            account.tokenExpiration = System.currentTimeMillis() + TOKEN_LIFETIME;
        }
        return Response.ok(account.token).build();
    }

    @GET
    @Path("usermanagement/utility/token/remainingTime")
    @Produces(MediaType.TEXT_PLAIN)
    public String remainingTime(@QueryParam("token") String token) {
        Account account = token == null ? caller() : tokenAccount(token);
        return String.valueOf(account.tokenExpiration - System.currentTimeMillis());
    }

    @GET
    @Path("usermanagement/utility/token/username")
    @Produces(MediaType.TEXT_PLAIN)
    public String tokenUsername(@QueryParam("token") String token) {
        return tokenAccount(token).username;
    }

    /** The account of a token that the caller asks about, else 404. */
    private Account tokenAccount(String token) {
        caller();
        Account account = byToken(token);
        if (account == null) {
            throw new WebApplicationException(404);
        }
        return account;
    }

    @PUT
    @Path("usermanagement/resetpassword/{username}")
    public void resetPassword(@PathParam("username") String username) {
        Account account = target(username);
        account.password = UUID.randomUUID().toString().substring(0, 12);
        account.version++;
        System.out.println("New password for " + username + ": " + account.password);
    }

    @GET
    @Path("selfmanagement/usernames")
    public String usernames() throws JSONException {
        caller();
        return new JSONObject().put("usernames", new JSONArray(accounts.keySet())).toString();
    }

    @GET
    @Path("selfmanagement/user/{username}")
    public String user(@PathParam("username") String username) throws JSONException {
        Account account = target(username);
        return new JSONObject().put("username", account.username).put("email", account.email)
                .put("registrationDate", account.registrationDate)
                .put("roles", new JSONArray(account.roles)).put("token", account.token)
                .put("tokenExpiration", account.tokenExpiration)
                .put("usernameLowercase", account.username.toLowerCase())
                .put("version", account.version).toString();
    }

    /** Sets the password or the email that the body holds. */
    @PUT
    @Path("selfmanagement/user/{username}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateUser(@PathParam("username") String username, JSONObject body)
            throws JSONException {
        Account account = target(username);
        if (body.has("password")) {
            account.password = body.getString("password");
        }
        if (body.has("email")) {
            account.email = body.getString("email");
        }
        account.version++;
    }

    @DELETE
    @Path("selfmanagement/user/{username}")
    public void deleteUser(@PathParam("username") String username) {
        accounts.remove(target(username).username);
        profiles.values().removeIf(profile -> username.equals(profile.getUsername()));
    }

    /** The user's profiles whose attributes hold every pair of the query, else 404. */
    @GET
    @Path("selfmanagement/profile/user/{username}")
    public String findProfiles(@PathParam("username") String username, @Context UriInfo uriInfo)
            throws JSONException {
        target(username);
        MultivaluedMap<String, String> query = uriInfo.getQueryParameters();
        JSONArray found = new JSONArray();
        for (UserProfile profile : profiles.values()) {
            Map<String, String> attrs = profile.getOptionalAttributes();
            if (username.equals(profile.getUsername()) && query.entrySet().stream().allMatch(
                    e -> e.getValue().stream().allMatch(v -> v.equals(attrs.get(e.getKey()))))) {
                found.put(new JSONObject(profile.toMap()));
            }
        }
        if (found.length() == 0) {
            throw new WebApplicationException(404);
        }
        return new JSONObject().put("profiles", found).toString();
    }

    @GET
    @Path("selfmanagement/profile/{id}")
    public String getProfile(@PathParam("id") String id) {
        return new JSONObject(profile(id).toMap()).toString();
    }

    @DELETE
    @Path("selfmanagement/profile/{id}")
    public void deleteProfile(@PathParam("id") String id) {
        profiles.remove(profile(id).getUuid());
    }

    /** Stores the profile under a new id, which the Location of the answer ends in. */
    @POST
    @Path("selfmanagement/profile")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createProfile(JSONObject body, @Context UriInfo uriInfo)
            throws JSONException {
        String uuid = UUID.randomUUID().toString();
        UserProfile profile = new UserProfile(body.put("uuid", uuid));
        target(profile.getUsername());
        profiles.put(uuid, profile);
        return Response.created(
                uriInfo.getBaseUriBuilder().path("selfmanagement/profile/" + uuid).build()).build();
    }

    /** Replaces the profile that the body's uuid names. */
    @PUT
    @Path("selfmanagement/profile")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateProfile(JSONObject body) throws JSONException {
        UserProfile profile = new UserProfile(body);
        profile(profile.getUuid());
        target(profile.getUsername());
        profiles.put(profile.getUuid(), profile);
    }
}
