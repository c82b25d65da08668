/*
 * Mutable record whose username is fixed at construction, while every other field is set one at a
 * time; a field that is never set stays null, or 0 for version. The setters keep the given List
 * and Date objects, so later changes to those objects show through this record.
 */
package org.veldavio.client;

import java.util.Date;
import java.util.List;

/**
 * A user's record as the client hands it to its callers, copied from the identity model by
 * UserManagerClientImpl.toGsUser.
 */
public class User {
    /**
     * The only final field, so the record stays tied to one user.
     */
    private final String username;

    private String email;

    private Date registrationDate;

    private List<String> roles;

    private String token;

    private Date tokenExpiration;

    /**
     * Stored as set; nothing here derives it from the username.
     */
    private String usernameLowercase;

    /**
     * The password-update test expects it to be 1 after one password change.
     */
    private long version;

    public User(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Date getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(Date registrationDate) {
        this.registrationDate = registrationDate;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Date getTokenExpiration() {
        return tokenExpiration;
    }

    public void setTokenExpiration(Date tokenExpiration) {
        this.tokenExpiration = tokenExpiration;
    }

    public String getUsernameLowercase() {
        return usernameLowercase;
    }

    public void setUsernameLowercase(String usernameLowercase) {
        this.usernameLowercase = usernameLowercase;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }
}
