/*
 * The README's example: a caller that signs in as alice and runs a few jobs, printing what they
 * return. Its argument is the service URL, by default the back end stand-in's.
 */
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Arrays;

import org.veldavio.client.User;
import org.veldavio.client.UserManagerClient;
import org.veldavio.client.UserManagerClientImpl;

public class Example {
    public static void main(String[] args) throws Exception {
        // BaseClient.signIn reads the default Authenticator each time it signs in, so it has to be
        // set before the client's first call. Because it is JVM-wide, it serves every client in
        // the process.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("alice", "alice-secret".toCharArray());
            }
        });
        // Resolving signin against a URL that lacks a trailing slash replaces the URL's last path
        // segment instead of appending to it, so a URL given as an argument should end in a slash.
        URL service = new URL(args.length > 0 ? args[0] : "http://localhost:8080/");
        // The third argument, true, keeps the first sign-in's token for every call; the fourth,
        // false, turns off request logging.
        UserManagerClient client = new UserManagerClientImpl(service,
                new URL(service, "signin"), true, false);
        client.saveListToProfiles("alice", "paint", "colours", "favourites",
                Arrays.asList("red", "blue"));
        System.out.println("Saved list: "
                + client.fetchListFromProfiles("alice", "paint", "colours", "favourites"));
        User user = client.getUser("alice");
        System.out.println("User " + user.getUsername() + " <" + user.getEmail() + ">, roles "
                + user.getRoles() + ", registered " + user.getRegistrationDate());
        System.out.println("Token valid for " + client.getRemainingTokenTime() + " ms more");
    }
}
