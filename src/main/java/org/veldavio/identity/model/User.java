/*
 * Immutable record built in two steps: the static toMap turns the service's JSON object into a map
 * of plain values, and the constructor then reads that map by field name. Dates arrive as numbers
 * and become Date objects, and a missing version becomes 0; any other missing field stays null. A
 * value of the wrong type fails with a ClassCastException in the constructor, not when the JSON is
 * read.
 */
package org.veldavio.identity.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A user's record as the user-management service sends it. Dates travel as epoch milliseconds.
 */
public class User {
    private final String username;

    private final String email;

    private final Date registrationDate;

    private final List<String> roles;

    private final String token;

    private final Date tokenExpiration;

    private final String usernameLowercase;

    private final long version;

    /**
     * Reads the record from a map keyed by the JSON field names, as toMap makes it.
     */
    @SuppressWarnings("unchecked")
    public User(Map<String, Object> map) {
        username = (String) map.get("username");
        email = (String) map.get("email");
        registrationDate = toDate(map.get("registrationDate"));
        roles = (List<String>) map.get("roles");
        token = (String) map.get("token");
        tokenExpiration = toDate(map.get("tokenExpiration"));
        usernameLowercase = (String) map.get("usernameLowercase");
        Object versionValue = map.get("version");
        // Number covers Integer, Long and Double alike, whichever the JSON reader chose; a
        // fractional value is truncated toward zero.
        version = versionValue == null ? 0 : ((Number) versionValue).longValue();
    }

    private static Date toDate(Object millis) {
        // Accepting any Number lets both Integer and Long milliseconds convert; null stays null
        // instead of becoming the epoch.
        return millis == null ? null : new Date(((Number) millis).longValue());
    }

    /**
     * Turns a JSON object into a map of plain Java values: arrays become lists and JSON null
     * becomes null.
     */
    public static Map<String, Object> toMap(JSONObject jobj) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Iterator<?> keys = jobj.keys(); keys.hasNext();) {
            String key = (String) keys.next();
            Object value = jobj.get(key);
            // Only arrays at the top level are converted. A nested object stays a JSONObject, and
            // array elements are copied as they are, so a null element stays JSONObject.NULL.
            if (value instanceof JSONArray) {
                JSONArray jarray = (JSONArray) value;
                List<Object> list = new ArrayList<Object>();
                for (int i = 0; i < jarray.length(); i++) {
                    list.add(jarray.get(i));
                }
                value = list;
            }
            // JSONObject.NULL is an object, not Java null, so without this step a null email would
            // fail the constructor's String cast.
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public Date getRegistrationDate() {
        return registrationDate;
    }

    public List<String> getRoles() {
        return roles;
    }

    public String getToken() {
        return token;
    }

    public Date getTokenExpiration() {
        return tokenExpiration;
    }

    public String getUsernameLowercase() {
        return usernameLowercase;
    }

    public long getVersion() {
        return version;
    }
}
