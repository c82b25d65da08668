/*
 * Client for a remote user-management and self-management REST service, built on Jersey and
 * Jettison. Each operation fills a path template, substituting the @USERNAME placeholder where
 * there is one, and resolves it against the base service URL through makeResource. It then sends a
 * GET, PUT, POST or DELETE, passes the response to throwIfFailStatus, and parses the body as JSON
 * or plain text. The profile methods are the storage layer for the list methods. Those save, fetch
 * and delete string lists kept as JSON arrays in a profile's value, matched by the attributes
 * module, dataCategory and dataIdentifier, which makeMapFromAttrs builds and
 * validateListAttributes checks before findProfiles is called.
 */
package org.veldavio.client;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.veldavio.client.exceptions.AuthorizationException;
import org.veldavio.client.exceptions.ForbiddenException;
import org.veldavio.client.exceptions.GSClientException;
import org.veldavio.client.exceptions.InternalServerException;
import org.veldavio.client.exceptions.NotFoundException;
import org.veldavio.identity.model.UserProfile;

/**
 * The serviceUrl field and getWebClient are inherited from BaseClient; every request in this class
 * goes through them via makeResource.
 */
public class UserManagerClientImpl extends BaseClient implements
        UserManagerClient {
    private Logger logger = Logger.getLogger(this.getClass());

    /**
     * Length of the canonical text form of a UUID with hyphens; createProfile accepts the last
     * Location path segment as the new profile id only when it has exactly this many characters.
     */
    private final int UUID_LENGTH = 36;

    /**
     * Placeholder in the path templates below; String.replace swaps every occurrence for the
     * username exactly as given, so a null username makes replace throw.
     */
    private final String USERNAME_TOKEN = "@USERNAME";

    /**
     * The templates are relative paths appended to the base service URL by WebResource.path.
     */
    private String tokenRemainingTimeUrl = "usermanagement/utility/token/remainingTime";

    private String tokenUsernameUrl = "usermanagement/utility/token/username";

    private String resetPasswordUrl = "usermanagement/resetpassword/"
            + USERNAME_TOKEN;

    private String userUrl = "selfmanagement/user/" + USERNAME_TOKEN;

    private String userUrlRemainingTime = "selfmanagement/user/"
            + USERNAME_TOKEN + "/remainingTime";

    private String usernamesUrl = "selfmanagement/usernames";

    private String userProfilesUrl = "selfmanagement/profile/user/"
            + USERNAME_TOKEN;

    /**
     * Ends in a slash, so appending an id gives profile/<id>; createProfile and updateProfile use
     * the bare path with no id.
     */
    private String profileUrl = "selfmanagement/profile/";

    /**
     * All four settings go straight to BaseClient; nothing else is set up here.
     */
    public UserManagerClientImpl(URL serviceUrl, URL authenticationUrl,
            boolean retainCredentials, boolean enableHttpLogging) {
        super(serviceUrl, authenticationUrl, retainCredentials, enableHttpLogging);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.veldavio.client.BaseClient#getBaseServiceUrl()
     */
    @Override
    public URL getBaseServiceUrl() {
        // makeResource calls this on every request, so each request resolves against the URL the
        // client was constructed with.
        return serviceUrl;
    }

    @Override
    public Collection<String> getAllUsernames() throws AuthorizationException,
            InternalServerException {
        // Expects a JSON object whose "usernames" key holds an array, e.g.
        // {"usernames":["ann","bo"]} yields [ann, bo]. A body that is not an object, or has no
        // such key, raises JSONException, which is rethrown as InternalServerException without the
        // cause but with the path.
        String restUrl = usernamesUrl;
        ClientResponse cr = makeResource().path(restUrl).getRequestBuilder()
                .accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);
        throwIfFailStatus(cr, "Server returned status " + cr.getStatus()
                + " while getting usernames.");
        String body = cr.getEntity(String.class);
        try {
            JSONObject jobj = new JSONObject(body);
            JSONArray jarray = jobj.getJSONArray("usernames");
            List<String> usernameList = new ArrayList<String>();
            for (int i = 0; i < jarray.length(); i++) {
                usernameList.add(jarray.getString(i));
            }
            return usernameList;
        } catch (JSONException e) {
            throw new InternalServerException("Unexpected JSON returned from "
                    + restUrl);
        }
    }

    @Override
    public User getUser(String username) throws AuthorizationException,
            InternalServerException {
        // The body is turned into the identity model User through its toMap helper, then copied
        // into the client User by toGsUser.
        String restUrl = userUrl.replace(USERNAME_TOKEN, username);
        ClientResponse cr = makeResource().path(restUrl).getRequestBuilder()
                .accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);
        throwIfFailStatus(cr, "Server returned status " + cr.getStatus()
                + " while getting user record.");
        String body = cr.getEntity(String.class);
        try {
            JSONObject jobj = new JSONObject(body);
            org.veldavio.identity.model.User userModel = new org.veldavio.identity.model.User(
                    org.veldavio.identity.model.User.toMap(jobj));
            return toGsUser(userModel);
        } catch (JSONException e) {
            throw new InternalServerException("Unexpected JSON returned from "
                    + restUrl);
        }
    }

    /**
     * Copies eight values one by one: the username through the constructor, then email,
     * registration date, roles, token, token expiration, lowercase username and version. It is
     * static, so other code can convert a model user without a client instance.
     */
    public static User toGsUser(
            org.veldavio.identity.model.User userModel) {
        User user = new User(userModel.getUsername());
        user.setEmail(userModel.getEmail());
        user.setRegistrationDate(userModel.getRegistrationDate());
        user.setRoles(userModel.getRoles());
        user.setToken(userModel.getToken());
        user.setTokenExpiration(userModel.getTokenExpiration());
        user.setUsernameLowercase(userModel.getUsernameLowercase());
        user.setVersion(userModel.getVersion());
        return user;
    }

    @Override
    public void updateUserPassword(String username, String newPassword)
            throws AuthorizationException, InternalServerException {
        // Sends a PUT to the same user path that getUser reads, with a JSON body holding only the
        // "password" key. The checked JSONException from put is wrapped with its cause.
        String restUrl = userUrl.replace(USERNAME_TOKEN, username);
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("password", newPassword);
        } catch (JSONException e) {
            throw new InternalServerException(
                    "Error while updating password", e);
        }
        ClientResponse cr = makeResource().path(restUrl).getRequestBuilder()
                .accept(MediaType.APPLICATION_JSON)
                .put(ClientResponse.class, jobj);
        throwIfFailStatus(cr, "Server returned status " + cr.getStatus()
                + " while updating password.");
    }

    @Override
    public void updateUserEmail(String username, String newEmail)
            throws AuthorizationException, InternalServerException {
        // Same endpoint and shape as the password update, but the body holds only the "email" key.
        String restUrl = userUrl.replace(USERNAME_TOKEN, username);
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("email", newEmail);
        } catch (JSONException e) {
            throw new InternalServerException("Error while updating email",
                    e);
        }
        ClientResponse cr = makeResource().path(restUrl).getRequestBuilder()
                .accept(MediaType.APPLICATION_JSON)
                .put(ClientResponse.class, jobj);
        throwIfFailStatus(cr, "Server returned status " + cr.getStatus()
                + " while updating email.");
    }

    @Override
    public long getRemainingTokenTime() throws InternalServerException {
        // Sends no token parameter and asks for plain text. The whole body must parse as a long,
        // e.g. "3600" gives 3600. Long.parseLong accepts no surrounding whitespace, so "3600\n",
        // an empty body or any text fails.
        String restUrl = tokenRemainingTimeUrl;
        ClientResponse cr = makeResource().path(restUrl).getRequestBuilder()
                .accept(MediaType.TEXT_PLAIN_TYPE).get(ClientResponse.class);
        throwIfFailStatus(cr, "Server returned status " + cr.getStatus()
                + " while getting remaining token time.");
        // Declared before the try so the catch can log the raw body; if getEntity itself is what
        // fails, it is logged as null.
        String body = null;
        try {
            body = cr.getEntity(String.class);
            return Long.parseLong(body);
        } catch (NumberFormatException e) {
            String msg = "Server returned unexpected value while getting remaining token time. ";
            logger.error(msg + body);
            // The NumberFormatException is dropped; the raw body is only in the log, not in the
            // thrown exception.
            throw new InternalServerException(msg, null);
        }
    }

    @Override
    public long getRemainingTokenTime(String token)
            throws InternalServerException {
        String restUrl = tokenRemainingTimeUrl;
        // Same as the no-argument form, but the token to check is sent as the "token" query
        // parameter.
        ClientResponse cr = makeResource().path(restUrl)
                .queryParam("token", token).getRequestBuilder()
                .accept(MediaType.TEXT_PLAIN_TYPE).get(ClientResponse.class);
        throwIfFailStatus(cr, "Server returned status " + cr.getStatus()
                + " while getting remaining token time.");
        String body = null;
        try {
            body = cr.getEntity(String.class);
            return Long.parseLong(body);
        } catch (NumberFormatException e) {
            String msg = "Server returned unexpected value while getting remaining token time. ";
            logger.error(msg + body);
            throw new InternalServerException(msg, null);
        }
    }

    @Override
    public String getTokenUsername(String token)
            throws InternalServerException {
        String restUrl = tokenUsernameUrl;
        ClientResponse cr = makeResource().path(restUrl)
                .queryParam("token", token).getRequestBuilder()
                .accept(MediaType.TEXT_PLAIN_TYPE).get(ClientResponse.class);
        throwIfFailStatus(cr, "Server returned status " + cr.getStatus()
                + " while getting token username.");
        // Returned as the body stands, with no trimming or parsing; an empty body gives an empty
        // string.
        return cr.getEntity(String.class);
    }

    @Override
    public void resetUserPassword(String username)
            throws AuthorizationException, NotFoundException,
            ForbiddenException, GSClientException {
        // The username is logged at info level before the request is sent.
        logger.info("Reset password for " + username);
        String restUrl = resetPasswordUrl.replace(USERNAME_TOKEN, username);
        // A PUT with no entity and no Accept header.
        ClientResponse cr = makeResource().path(restUrl).getRequestBuilder()
                .put(ClientResponse.class);
        throwIfFailStatus(cr, "Server returned status " + cr.getStatus()
                + " while reseting password.");
    }

    @Override
    public void deleteUser(String username) throws AuthorizationException,
            InternalServerException {
        // A DELETE on the same per-user path used by getUser and the update methods.
        String restUrl = userUrl.replace(USERNAME_TOKEN, username);
        ClientResponse cr = makeResource().path(restUrl).getRequestBuilder()
                .delete(ClientResponse.class);
        throwIfFailStatus(cr, "Server returned status " + cr.getStatus()
                + " while deleting user.");
    }

    /**
     * Builds a new WebResource for every request. URL.toURI fails on URLs that are not valid URIs,
     * such as ones holding a raw space. The GSClientException thrown here is undeclared, so it is
     * unchecked and reaches callers of any request method.
     */
    private WebResource makeResource() {
        URL url = getBaseServiceUrl();
        try {
            return getWebClient().resource(url.toURI());
        } catch (URISyntaxException e) {
            throw new GSClientException(
                    "Problem initializing client service at "
                            + url.toString(), e);
        }
    }

    @Override
    public Collection<UserProfile> findProfiles(String username,
            Map<String, String> optionalAttributes)
            throws AuthorizationException, InternalServerException,
            ForbiddenException {
        // Checked up front because replace below cannot take a null replacement.
        if (username == null) {
            throw new InternalServerException("username must not be null");
        }
        // Each non-null attribute becomes a query parameter and null values are skipped. For
        // example, {module:m, dataCategory:c, dataIdentifier:null} sends only
        // module=m&dataCategory=c, which matches profiles with any identifier, while an
        // empty-string value is still sent as a filter.
        Collection<UserProfile> list = new ArrayList<UserProfile>();
        String restUrl = userProfilesUrl.replace(USERNAME_TOKEN, username);
        MultivaluedMap<String, String> params = new MultivaluedMapImpl();
        if (optionalAttributes != null) {
            for (String key : optionalAttributes.keySet()) {
                String value = optionalAttributes.get(key);
                if (value != null) {
                    params.add(key, value);
                }
            }
        }
        ClientResponse cr = makeResource().path(restUrl)
                .queryParams(params).getRequestBuilder()
                .accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);
        throwIfFailStatus(cr, "Server returned status " + cr.getStatus()
                + " while getting user profiles.");
        String body = cr.getEntity(String.class);
        try {
            // Expects an object with a "profiles" array, and each element becomes a UserProfile.
            // An empty array yields an empty collection. The caller saveListToProfiles treats a
            // NotFoundException from this method as "no match".
            JSONObject jobj = new JSONObject(body);
            JSONArray jarray = jobj.getJSONArray("profiles");
            for (int i = 0; i < jarray.length(); i++) {
                list.add(new UserProfile(jarray.getJSONObject(i)));
            }
            return list;
        } catch (JSONException e) {
            throw new InternalServerException("Unexpected JSON returned from "
                    + restUrl);
        }
    }

    @Override
    public UserProfile findProfile(String username, String profileId)
            throws AuthorizationException, InternalServerException,
            ForbiddenException {
        if (profileId == null) {
            throw new InternalServerException("profileId must not be null");
        }
        // The profile is looked up by id alone under profile/<id>.
        String restUrl = profileUrl + profileId;
        ClientResponse cr = makeResource().path(restUrl).getRequestBuilder()
                .accept(MediaType.APPLICATION_JSON).get(ClientResponse.class);
        throwIfFailStatus(cr, "Server returned status " + cr.getStatus()
                + " while getting user profile.");
        String body = cr.getEntity(String.class);
        try {
            JSONObject jobj = new JSONObject(body);
            return new UserProfile(jobj);
        } catch (JSONException e) {
            throw new InternalServerException("Unexpected JSON returned from "
                    + restUrl);
        }
    }

    @Override
    public String createProfile(UserProfile userProfile)
            throws AuthorizationException, InternalServerException,
            ForbiddenException {
        // The whole profile map is POSTed to the bare profile path, and the new id is read back
        // from the Location header rather than the body.
        JSONObject jobj = new JSONObject(userProfile.toMap());
        String restUrl = profileUrl;
        ClientResponse cr = makeResource().path(restUrl).getRequestBuilder()
                .accept(MediaType.APPLICATION_JSON)
                .post(ClientResponse.class, jobj);
        throwIfFailStatus(cr, "Server returned status " + cr.getStatus()
                + " while creating user profile.");
        URI uri = cr.getLocation();
        if (uri == null) {
            throw new InternalServerException(
                    "Null location URI returned from REST create user profile");
        }
        // The last path segment is the id. For example,
        // .../profile/123e4567-e89b-12d3-a456-426614174000 has 36 characters after the last slash
        // and is returned. A trailing slash leaves 0 characters and is rejected, and only the
        // length is checked, not the characters.
        String path = uri.getPath();
        int idx = path.lastIndexOf('/');
        if (idx >= 0 && path.length() - idx - 1 == UUID_LENGTH) {
            return path.substring(idx + 1);
        }
        throw new InternalServerException(
                "Unexpected location URI returned from REST create user profile: "
                        + path);
    }

    @Override
    public void updateProfile(UserProfile userProfile)
            throws AuthorizationException, InternalServerException,
            ForbiddenException {
        JSONObject jobj = new JSONObject(userProfile.toMap());
        // The path carries no id, so the server must identify the profile from the serialized body
        // alone.
        String restUrl = profileUrl;
        ClientResponse cr = makeResource().path(restUrl).getRequestBuilder()
                .accept(MediaType.APPLICATION_JSON)
                .put(ClientResponse.class, jobj);
        throwIfFailStatus(cr, "Server returned status " + cr.getStatus()
                + " while updating user profile.");
    }

    @Override
    public void deleteProfile(String username, String profileId)
            throws AuthorizationException, InternalServerException,
            ForbiddenException {
        if (profileId == null) {
            throw new InternalServerException("profileId must not be null");
        }
        // A DELETE on profile/<id>; a null id is rejected first so the path never ends in "null".
        String restUrl = profileUrl + profileId;
        ClientResponse cr = makeResource().path(restUrl).getRequestBuilder()
                .delete(ClientResponse.class);
        throwIfFailStatus(cr, "Server returned status " + cr.getStatus()
                + " while deleting user profile.");
    }

    @Override
    public void saveListToProfiles(
            String username,
            String classname, // module
            String listType, // dataCategory (datamodel name)
            String listIdentifier, // dataIdentifier
            List<String> list) throws GSClientException,
            AuthorizationException, InternalServerException {
        // A null identifier becomes "" so it passes validation and is sent as a filter, which
        // limits the lookup to profiles with an empty or missing identifier instead of matching
        // every identifier.
        final Map<String, String> attrs = makeMapFromAttrs(classname,
                listType, listIdentifier != null ? listIdentifier : "");
        validateListAttributes(attrs, false);
        UserProfile profile = null;
        try {
            final Collection<UserProfile> existing = findProfiles(username,
                    attrs);
            // A GSClientException thrown here is not caught by the NotFoundException handler below
            // and ends the call before anything is written.
            if (existing.size() > 1) {
                throw new GSClientException(
                        "Found multiple user profiles for user " + username
                                + " having type " + listType
                                + " and identifier " + listIdentifier);
            }
            if (existing.size() == 1) {
                // Profile exists, so update new list to existing profile
                profile = existing.iterator().next();
            }
        } catch (NotFoundException e) {
            // Profile does not exist. This exception is thrown instead
            // of returning an empty list. We catch and do nothing,
            // indicating that a new profile should be created.
        }
        // Either update the existing profile or create a new one
        JSONArray jarray = new JSONArray(list);
        // The list is stored as JSON text, e.g. [a, b] becomes the string ["a","b"]. On update
        // only the value changes; on create the profile gets the username, value and the same
        // three attributes used in the search.
        String value = jarray.toString();
        if (profile != null) {
            profile.setValue(value);
            updateProfile(profile);
        } else {
            profile = new UserProfile();
            profile.setUsername(username);
            profile.setValue(value);
            profile.setOptionalAttributes(attrs);
            createProfile(profile);
        }
    }

    @Override
    public Map<String, List<String>> fetchListFromProfiles(
            String username,
            String classname, // module
            String listType) // dataCategory (datamodel name)
            throws GSClientException, AuthorizationException,
            InternalServerException, ForbiddenException {
        // The identifier is null here and validation allows it; findProfiles then drops that
        // parameter, so every profile for the module and category comes back, grouped by
        // identifier.
        final Map<String, String> attrs = makeMapFromAttrs(classname,
                listType, null);
        validateListAttributes(attrs, true);
        return fetchListFromProfiles(username, attrs);        
    }

    @Override
    public List<String> fetchListFromProfiles(
            String username,
            String classname, // module
            String listType, // dataCategory (datamodel name)
            String listIdentifier) // dataIdentifier
            throws GSClientException, AuthorizationException,
            InternalServerException, ForbiddenException {
        // Both null and "" are rejected, unlike saveListToProfiles, which turns a null identifier
        // into "".
        if (listIdentifier == null
                || listIdentifier.length() == 0) {
            throw new GSClientException(
                    "Must specify the list identifier.");
        }
        final Map<String, String> attrs = makeMapFromAttrs(classname,
                listType,
                listIdentifier != null ? listIdentifier : "");
        validateListAttributes(attrs, false);
        Map<String, List<String>> map = fetchListFromProfiles(username, attrs);
        // No match gives an immutable empty list. One entry gives its list, which is null if the
        // stored value was null. Because the map is keyed by identifier, profiles sharing an
        // identifier take a single entry, so only distinct identifiers reach the default branch.
        switch (map.size()) {
        case 0:
            return Collections.EMPTY_LIST;
        case 1:
            return map.values().iterator().next();
        default:
            throw new GSClientException(
                    "Found multiple user profiles for user " + username
                            + " having type " + listType
                            + " and identifier " + listIdentifier);
        }
    }

    /**
     * Turns each matching profile into an entry of identifier to list. A missing or empty
     * identifier is keyed as "". A null value is stored as a null list. A later profile with the
     * same key replaces an earlier one in iteration order.
     */
    private Map<String, List<String>> fetchListFromProfiles(String username,
            final Map<String, String> attrs) throws GSClientException,
            AuthorizationException, InternalServerException, ForbiddenException {
        final Collection<UserProfile> existing = findProfiles(username, attrs);
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        for (UserProfile profile : existing) {
            String value = profile.getValue();
            String dataIdentifier = profile.getOptionalAttributes()
                    .get("dataIdentifier");
            if (dataIdentifier == null || dataIdentifier.length() == 0) {
                dataIdentifier = "";
            }
            if (value != null) {
                try {
                    JSONArray jarray = new JSONArray(value);
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < jarray.length(); i++) {
                        list.add(jarray.getString(i));
                    }
                    map.put(dataIdentifier, list);
                } catch (JSONException e) {
                    // Only the first 100 characters are logged, plus "...". For example, a
                    // 250-character value logs characters 0 to 99. The exception names the profile
                    // uuid but not the value.
                    int MAX_OUTPUT_LENGTH = 100;
                    String outputString = value;
                    if (value.length() > MAX_OUTPUT_LENGTH) {
                        outputString = value.substring(0, MAX_OUTPUT_LENGTH) + "...";
                    }
                    logger.error("Cannot unmarshall this user profile json to a list of strings: " + outputString);
                    throw new InternalServerException(
                            "Found unexpected json format in user profile "
                             + profile.getUuid());
                }
            } else {
                map.put(dataIdentifier, null);
            }
        }
        return map;
    }

    @Override
    public void deleteListFromProfiles(
            String username,
            String classname, // module
            String listType, // dataCategory (datamodel name)
            String listIdentifier) // dataIdentifier
            throws GSClientException, AuthorizationException,
            InternalServerException {
        // Uses the same null-to-"" rule as saveListToProfiles, then removes every match with one
        // DELETE each. No match deletes nothing. A failure partway leaves the earlier deletions
        // done.
        final Map<String, String> attrs = makeMapFromAttrs(classname,
                listType,
                listIdentifier != null ? listIdentifier : "");
        validateListAttributes(attrs, false);
        final Collection<UserProfile> existing = findProfiles(username,
                attrs);
        for (UserProfile profile : existing) {
            String profileId = profile.getUuid();
            deleteProfile(username, profileId);
        }
    }

    /**
     * These three keys are both the query parameter names used by findProfiles and the optional
     * attributes stored on new profiles; null values are allowed in the map.
     */
    private Map<String, String> makeMapFromAttrs(String module, String type, String id)
            throws GSClientException {
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("module", module);
        attrs.put("dataCategory", type);
        attrs.put("dataIdentifier", id);
        return attrs;
    }

    /**
     * Module and category must be non-null and non-empty. The identifier may always be "", and may
     * be null only when allowNullId is true. For example, (m, c, null) passes only for the
     * fetch-all form, while (m, "", x) always fails.
     */
    private void validateListAttributes(Map<String, String> attrs, boolean allowNullId)
        throws GSClientException {
        String module = attrs.get("module");
        String type = attrs.get("dataCategory");
        String id = attrs.get("dataIdentifier");
        if (module == null || module.length() == 0) {
            throw new GSClientException("Client defined profile has missing module attribute.");
        }
        if (type == null || type.length() == 0) {
            throw new GSClientException("Client defined profile has mising category attribute.");
        }
        if (id == null && ! allowNullId) {
            throw new GSClientException(
                    "Client defined profile has missing dataIdentifier attribute.");
        }
    }

}
