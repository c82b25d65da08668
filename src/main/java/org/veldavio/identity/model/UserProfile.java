/*
 * Mutable profile that crosses JSON both ways: the JSONObject constructor reads what the service
 * sends, and toMap gives what a caller sends back when creating or updating. The uuid has no
 * setter, so a profile made with the no-argument constructor keeps a null uuid. An update
 * therefore starts from a profile read back from the service, as the update test does.
 */
package org.veldavio.identity.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A profile that a user keeps on the service: a value, such as a JSON list, and the attributes
 * it is found by. The service gives it its uuid when it is created.
 */
public class UserProfile {
    private String uuid;

    private String username;

    private String value;

    /**
     * Starts empty; setOptionalAttributes stores the caller's map itself, so later changes to that
     * map show here.
     */
    private Map<String, String> optionalAttributes = new HashMap<String, String>();

    public UserProfile() {
    }

    /**
     * Reads the profile from its JSON fields uuid, username, value and optionalAttributes.
     */
    public UserProfile(JSONObject jobj) throws JSONException {
        uuid = optString(jobj, "uuid");
        username = optString(jobj, "username");
        value = optString(jobj, "value");
        // optJSONObject gives null when the field is missing or is not an object, so such a
        // profile keeps the empty map.
        JSONObject attrs = jobj.optJSONObject("optionalAttributes");
        if (attrs != null) {
            for (Iterator<?> keys = attrs.keys(); keys.hasNext();) {
                String key = (String) keys.next();
                // Because it goes through optString, a JSON null attribute is kept as a key with a
                // null value rather than dropped.
                optionalAttributes.put(key, optString(attrs, key));
            }
        }
    }

    /** The field's text, or null where it is missing or JSON null. */
    private static String optString(JSONObject jobj, String key) throws JSONException {
        return jobj.isNull(key) ? null : jobj.getString(key);
    }

    /**
     * The profile's JSON fields, uuid included, since an update names the profile by it. The
     * attributes go in as a JSONObject, which is written as JSON where a nested Map is not.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("uuid", uuid);
        map.put("username", username);
        map.put("value", value);
        map.put("optionalAttributes", new JSONObject(optionalAttributes));
        return map;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Map<String, String> getOptionalAttributes() {
        return optionalAttributes;
    }

    public void setOptionalAttributes(Map<String, String> optionalAttributes) {
        this.optionalAttributes = optionalAttributes;
    }
}
