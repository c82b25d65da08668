/*
 * Declares the calls that UserManagerClientImpl implements. Every exception named in a throws
 * clause extends the unchecked GSClientException. The clauses therefore tell a caller which
 * failures to expect without forcing a catch, and a call may still throw one it doesn't list. The
 * list calls build on the profile calls: as the tests show, a list lives in a profile whose
 * attributes module, dataCategory and dataIdentifier carry the three list arguments, and whose
 * value holds the list.
 */
package org.veldavio.client;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.veldavio.client.exceptions.AuthorizationException;
import org.veldavio.client.exceptions.ForbiddenException;
import org.veldavio.client.exceptions.GSClientException;
import org.veldavio.client.exceptions.InternalServerException;
import org.veldavio.client.exceptions.NotFoundException;
import org.veldavio.identity.model.UserProfile;

/**
 * Client of the back end's user-management service: user records, sign-in tokens, per-user
 * profiles and string lists kept in profiles.
 */
public interface UserManagerClient {

    /** Names of all users. */
    Collection<String> getAllUsernames() throws AuthorizationException,
            InternalServerException;

    /** The record of one user. */
    User getUser(String username) throws AuthorizationException,
            InternalServerException;

    /**
     * The tests expect the next sign-in to need the new password.
     */
    void updateUserPassword(String username, String newPassword)
            throws AuthorizationException, InternalServerException;

    /**
     * Though its throws clause doesn't name it, ForbiddenException can come from here just as from
     * getUser, which the tests show throwing it when a user asks for another user's record.
     */
    void updateUserEmail(String username, String newEmail)
            throws AuthorizationException, InternalServerException;

    /** Milliseconds left of this client's own sign-in token. */
    long getRemainingTokenTime() throws InternalServerException;

    /** Milliseconds left of the given token. */
    long getRemainingTokenTime(String token) throws InternalServerException;

    /** The user whom the given token signs in. */
    String getTokenUsername(String token) throws InternalServerException;

    /** Has the service give the user a new password. */
    void resetUserPassword(String username) throws AuthorizationException,
            NotFoundException, ForbiddenException, GSClientException;

    /**
     * The tests expect the name to drop out of getAllUsernames afterwards.
     */
    void deleteUser(String username) throws AuthorizationException,
            InternalServerException;

    /** The user's profiles that hold every given attribute value. */
    Collection<UserProfile> findProfiles(String username,
            Map<String, String> optionalAttributes)
            throws AuthorizationException, InternalServerException,
            ForbiddenException;

    /**
     * Fetches by the id that createProfile returned; the tests expect NotFoundException for an id
     * that no longer exists.
     */
    UserProfile findProfile(String username, String profileId)
            throws AuthorizationException, InternalServerException,
            ForbiddenException;

    /** Stores a new profile and returns its id. */
    String createProfile(UserProfile userProfile)
            throws AuthorizationException, InternalServerException,
            ForbiddenException;

    /** Replaces the profile that the given one's uuid names. */
    void updateProfile(UserProfile userProfile)
            throws AuthorizationException, InternalServerException,
            ForbiddenException;

    /**
     * The tests expect findProfile to give NotFoundException for the id afterwards.
     */
    void deleteProfile(String username, String profileId)
            throws AuthorizationException, InternalServerException,
            ForbiddenException;

    /** Stores the list in the profile of that module, category and identifier. */
    void saveListToProfiles(String username, String classname,
            String listType, String listIdentifier, List<String> list)
            throws GSClientException, AuthorizationException,
            InternalServerException;

    /** All lists of that module and category, by identifier. */
    Map<String, List<String>> fetchListFromProfiles(String username,
            String classname, String listType) throws GSClientException,
            AuthorizationException, InternalServerException, ForbiddenException;

    /** The list of that module, category and identifier. */
    List<String> fetchListFromProfiles(String username, String classname,
            String listType, String listIdentifier) throws GSClientException,
            AuthorizationException, InternalServerException, ForbiddenException;

    /**
     * Removes only the profile of that identifier; lists under other identifiers of the same
     * module and category stay.
     */
    void deleteListFromProfiles(String username, String classname,
            String listType, String listIdentifier) throws GSClientException,
            AuthorizationException, InternalServerException;
}
